// Stand-in for FFmpegKit's ReturnCode: ffmpeg's exit code, or CANCEL for a cancelled session.
package com.antonkarpenko.ffmpegkit

class ReturnCode(val value: Int) {
    val isValueSuccess: Boolean get() = value == SUCCESS
    val isValueCancel: Boolean get() = value == CANCEL

    override fun toString(): String = value.toString()

    companion object {
        const val SUCCESS = 0
        const val CANCEL = 255
    }
}
