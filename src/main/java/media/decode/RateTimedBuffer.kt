/*
 * Extends ReleasableBuffer with the timestamp from before re-timing and the playback rate derived
 * from it.
 */
package media.decode

import java.nio.ByteBuffer

internal class RateTimedBuffer(
    buffer: ByteBuffer,
    val inputTimestamp: Long,
    timestamp: Long,
    val playbackRate: Double,
    release: (ByteBuffer) -> Unit
) : ReleasableBuffer(buffer, timestamp, release)
