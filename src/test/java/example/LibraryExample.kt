/*
 * Prints, rather than asserts, how the library types behave. It shows SemanticVersion parsing,
 * sorting and equality, and what each VerificationMode does with a passing 8 and a failing 7. It
 * also shows how DecoderTimer retimes buffers through an interpolator that doubles time.
 */
package example

import app.verify.SemanticVersion
import app.verify.ValidResult
import app.verify.VerificationMode
import media.decode.DecoderTimer
import media.decode.RateTimedBuffer
import media.decode.ReleasableBuffer
import org.junit.Test
import pipeline.StageState.Chunk
import pipeline.StageState.EndOfStream
import timing.Interpolator
import track.MediaTrack
import java.nio.ByteBuffer

/**
 * Shows the library parts at work: `mvn -q test -Dtest=LibraryExample`.
 */
class LibraryExample {
    @Test
    fun run() {
        val versions = listOf("1.10.0", "1.2.3-beta", "1.2", "2.0.0").map { it to SemanticVersion.parse(it) }
        versions.forEach { (text, version) -> println("parse(\"$text\") = $version") }
        println("sorted: ${versions.mapNotNull { it.second }.sorted()}")
        println("1.2.3 == 1.2.3-beta: ${SemanticVersion.parse("1.2.3") == SemanticVersion.parse("1.2.3-beta")}")

        // For 7, STRICT throws, caught below to print its type and message, while LOG and QUIET
        // make verify give null, LOG also printing its entry.
        for (mode in VerificationMode.values()) {
            for (value in listOf(8, 7)) {
                val result = ValidResult(value, "Example", mode) { tag, message -> println("  logged $tag: $message") }
                    .onCondition("must be positive") { (it as Int) > 0 }
                    .onCondition("must be even") { (it as Int) % 2 == 0 }
                val outcome = try {
                    "verify() = ${result.verify()}"
                } catch (e: Exception) {
                    "threw ${e.javaClass.simpleName}: ${e.message}"
                }
                println("$mode, $value: $outcome")
            }
        }

        // Doubling maps 1000 to 2000 and 2500 to 5000. By the ratio DecoderTimerTest checks, the
        // later buffers get rate 2.0.
        val timer = DecoderTimer(MediaTrack.VIDEO, Interpolator { _, time -> time * 2 })
        for (timestamp in listOf(0L, 1000L, 2500L)) {
            // Each chunk wraps a four-byte buffer with its timestamp and a release callback that
            // does nothing.
            val state = timer.apply(Chunk(ReleasableBuffer(ByteBuffer.allocate(4), timestamp) {}))
            val buffer = (state as Chunk).buffer as RateTimedBuffer
            println("buffer at $timestamp: timestamp ${buffer.timestamp}, rate ${buffer.playbackRate}")
        }
        // EndOfStream comes back as the very same object.
        println("end of stream passes: ${timer.apply(EndOfStream) === EndOfStream}")
    }
}
