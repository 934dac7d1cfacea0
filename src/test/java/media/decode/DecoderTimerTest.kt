/*
 * Checks that DecoderTimer maps each buffer's timestamp through the interpolator and sets a
 * playback rate from the change in output time over the change in input time. It also checks that
 * the release callback is kept and EndOfStream passes untouched.
 */
package media.decode

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import pipeline.StageState.Chunk
import pipeline.StageState.EndOfStream
import timing.Interpolator
import track.MediaTrack
import java.nio.ByteBuffer

class DecoderTimerTest {
    private val released = mutableListOf<ByteBuffer>()
    /**
     * time × time / 1000 maps 1000 to 1000 and 2000 to 4000.
     */
    private val timer = DecoderTimer(MediaTrack.VIDEO, Interpolator { _, time -> time * time / 1000 })

    private fun time(timestamp: Long): RateTimedBuffer =
        (timer.apply(Chunk(ReleasableBuffer(ByteBuffer.allocate(1), timestamp) { released.add(it) })) as Chunk).buffer
            as RateTimedBuffer

    @Test
    fun buffersAreRetimedWithThePlaybackRate() {
        val first = time(1000)
        assertEquals(listOf(1000L, 1000L, 1.0), listOf(first.inputTimestamp, first.timestamp, first.playbackRate))
        val second = time(2000)
        // Rate (4000 − 1000) / (2000 − 1000) = 3.0; the first buffer, with none before it, gets
        // 1.0.
        assertEquals(listOf(2000L, 4000L, 3.0), listOf(second.inputTimestamp, second.timestamp, second.playbackRate))
        second.release(second.buffer)
        assertEquals(listOf(second.buffer), released)
        assertSame(EndOfStream, timer.apply(EndOfStream))
    }

    @Test(expected = IllegalArgumentException::class)
    fun itsOwnOutputIsRefused() {
        // A RateTimedBuffer fed back in is refused with IllegalArgumentException.
        timer.apply(Chunk(time(1000)))
    }
}
