/*
 * Pairs a byte buffer with its timestamp and the callback that releases it.
 */
package media.decode

import java.nio.ByteBuffer

internal open class ReleasableBuffer(
    val buffer: ByteBuffer,
    val timestamp: Long,
    val release: (ByteBuffer) -> Unit
)
