/*
 * Stateless singleton callable taking no arguments; invoking it has no effect.
 */
package com.norronix.app

internal object AkiMainScreenContent71 : () -> Unit {
    override fun invoke() { }
}
