/*
 * A no-argument callback that sets the shared delete-confirmation flag to true so composables
 * reading it can show the dialog; it never resets the flag.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowDeleteConfirmation(
                                private val showDeleteConfirmation: MutableState<Boolean>,
                            ) : () -> Unit {
                                override fun invoke() {
                                    showDeleteConfirmation.value = true
                                }
                            }
