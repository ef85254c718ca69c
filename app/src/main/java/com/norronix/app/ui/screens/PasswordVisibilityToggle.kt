/*
 * Updates a shared password-visibility state from its argument alone, never reading the state, so
 * a caller passing a stale true when the state is already false just sets false again.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class PasswordVisibilityToggle(
                        private val passwordVisible: MutableState<Boolean>,
                    ) : (Boolean) -> Unit {
                        // Receives the current visibility and stores its inverse.
                        override fun invoke(visible: Boolean) {
                            passwordVisible.value = !visible
                        }
                    }
