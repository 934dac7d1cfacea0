// Stand-in for the transcoder library's minified video settings; a_2 is their builder.
package d4

class d_2 private constructor(
    val resizer: a4.a_2?,
    val keyFrameIntervalSeconds: Float?,
    /** Long.MIN_VALUE means not set. */
    val bitRate: Long
) {
    class a_2 {
        private var resizer: a4.a_2? = null
        private var keyFrameIntervalSeconds: Float? = null
        private var bitRate = Long.MIN_VALUE

        fun a(resizer: a4.a_2) = apply { this.resizer = resizer }

        fun e(keyFrameIntervalSeconds: Float) = apply { this.keyFrameIntervalSeconds = keyFrameIntervalSeconds }

        fun b(bitRate: Long) = apply { this.bitRate = bitRate }

        fun c() = d_2(resizer, keyFrameIntervalSeconds, bitRate)
    }
}
