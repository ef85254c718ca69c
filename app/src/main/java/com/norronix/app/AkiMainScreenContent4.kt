/*
 * Singleton function object whose invocation does nothing and returns Unit.
 */
package com.norronix.app

internal object AkiMainScreenContent4 : () -> Unit {
    override fun invoke() { }
}
