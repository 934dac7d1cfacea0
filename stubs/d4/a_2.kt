// Stand-in for the transcoder library's minified audio settings; b() gives their builder.
package d4

class a_2 private constructor(
    /** -1 means as the input. */
    val channels: Int,
    /** -1 means as the input. */
    val sampleRate: Int,
    /** Long.MIN_VALUE means not set. */
    val bitRate: Long
) {
    class Builder {
        private var channels = -1
        private var sampleRate = -1
        private var bitRate = Long.MIN_VALUE

        fun c(channels: Int) = apply { this.channels = channels }

        fun e(sampleRate: Int) = apply { this.sampleRate = sampleRate }

        fun a(bitRate: Long) = apply { this.bitRate = bitRate }

        fun b() = a_2(channels, sampleRate, bitRate)
    }

    companion object {
        @JvmStatic
        fun b() = Builder()
    }
}
