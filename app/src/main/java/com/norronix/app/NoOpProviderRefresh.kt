/*
 * A single shared refresh callback that does nothing when invoked.
 */
package com.norronix.app

internal object NoOpProviderRefresh : () -> Unit {
    override fun invoke() = Unit
}
