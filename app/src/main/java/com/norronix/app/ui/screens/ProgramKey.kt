/*
 * Keys a program entry by channel id and list index. For example, channel 7 at index 3 gives
 * "program:7:3".
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.ProgramEntry

internal object ProgramKey : (Int, ProgramEntry) -> Any {
    override fun invoke(index: Int, program: ProgramEntry): Any = "program:${program.channelID}:$index"
}
