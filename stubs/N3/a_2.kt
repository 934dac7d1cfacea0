// Stand-in for the transcoder library's minified transcode builder. The device's hardware codecs
// are not here: Debian's ffmpeg does the transcode, in a background thread.
package N3

import ffmpeg.FfmpegProcess
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import kotlin.concurrent.thread

class a_2 private constructor(private val outputPath: String) {
    private lateinit var source: c4.c_2
    private lateinit var audio: d4.a_2
    private lateinit var video: d4.d_2
    private lateinit var listener: b_2

    fun a(source: c4.c_2) = apply { this.source = source }

    fun c(audio: d4.a_2) = apply { this.audio = audio }

    fun e(video: d4.d_2) = apply { this.video = video }

    fun d(listener: b_2) = apply { this.listener = listener }

    /** Starts the transcode; cancelling the Future stops it. */
    fun f(): Future<Void?> {
        val arguments = arguments()
        val listener = listener
        val startMs = source.clipStartUs / 1000
        var durationMs = if (source.clipEndUs > 0) source.clipEndUs / 1000 - startMs else 0L
        var process: FfmpegProcess? = null
        val future = object : CompletableFuture<Void?>() {
            override fun cancel(mayInterruptIfRunning: Boolean): Boolean =
                super.cancel(mayInterruptIfRunning).also { process?.stop() }
        }
        // Every listener call comes from this worker thread, while the Transcoder library posts
        // them through a Handler, by default on the calling thread's looper or else the main one.
        thread(name = "transcode $outputPath") {
            val output = StringBuilder()
            val exitCode = try {
                val started = FfmpegProcess(arguments)
                process = started
                if (future.isCancelled) started.stop()
                started.waitFor { line ->
                    output.append(line).append('\n')
                    if (durationMs <= 0) {
                        FfmpegProcess.millisAfter("Duration:", line)?.let { durationMs = it - startMs }
                    }
                    val timeMs = FfmpegProcess.millisAfter("time=", line)
                    if (timeMs != null && durationMs > 0) {
                        listener.onTranscodeProgress((timeMs.toDouble() / durationMs).coerceIn(0.0, 1.0))
                    }
                }
            } catch (e: Exception) {
                output.append(e.message)
                -1
            }
            when {
                future.isCancelled -> listener.onTranscodeCanceled()
                exitCode == 0 -> {
                    future.complete(null)
                    // This is always 0 here, while the library can also report 1 when no transcode
                    // was needed.
                    listener.onTranscodeCompleted(0)
                }
                else -> {
                    val exception = RuntimeException(output.toString())
                    future.completeExceptionally(exception)
                    listener.onTranscodeFailed(exception)
                }
            }
        }
        return future
    }

    private fun arguments(): List<String> = buildList {
        add("-y")
        if (source.clipStartUs > 0) addAll(listOf("-ss", "${source.clipStartUs}us"))
        if (source.clipEndUs > 0) addAll(listOf("-to", "${source.clipEndUs}us"))
        addAll(listOf("-i", source.file.path))
        video.resizer?.size?.let { addAll(listOf("-s", "${it.width}x${it.height}")) }
        addAll(listOf("-c:v", "libx264", "-pix_fmt", "yuv420p"))
        video.keyFrameIntervalSeconds?.let { addAll(listOf("-force_key_frames", "expr:gte(t,n_forced*$it)")) }
        if (video.bitRate != Long.MIN_VALUE) addAll(listOf("-b:v", video.bitRate.toString()))
        add("-c:a")
        add("aac")
        if (audio.channels != -1) addAll(listOf("-ac", audio.channels.toString()))
        if (audio.sampleRate != -1) addAll(listOf("-ar", audio.sampleRate.toString()))
        if (audio.bitRate != Long.MIN_VALUE) addAll(listOf("-b:a", audio.bitRate.toString()))
        addAll(listOf("-f", "mp4", outputPath))
    }

    companion object {
        @JvmStatic
        fun b(outputPath: String) = a_2(outputPath)
    }
}
