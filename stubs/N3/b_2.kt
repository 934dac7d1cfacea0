// Stand-in for the transcoder library's minified listener.
package N3

interface b_2 {
    /** [progress] runs from 0 to 1. */
    fun onTranscodeProgress(progress: Double)

    fun onTranscodeCompleted(successCode: Int)

    fun onTranscodeCanceled()

    fun onTranscodeFailed(exception: Throwable)
}
