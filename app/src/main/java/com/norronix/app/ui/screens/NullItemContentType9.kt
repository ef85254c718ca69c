/*
 * Stateless singleton; ignores whatever item it receives and returns null.
 */
package com.norronix.app.ui.screens

import kotlin.jvm.functions.Function1

object NullItemContentType9 : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
