/*
 * Hands out rising request numbers; any later begin or cancel makes every earlier number stale.
 */
package com.norronix.app.models

class VodPreparationGate {
    private var generation = 0L

    fun begin(): Long = ++generation

    fun cancel() {
        ++generation
    }

    fun isCurrent(request: Long): Boolean = request == generation
}
