package media.decode

import pipeline.PipelineStage
import pipeline.StageState
import pipeline.StageState.Chunk
import pipeline.StageState.EndOfStream
import timing.Interpolator
import track.MediaTrack

/**
 * A [PipelineStage] which times buffers using an [Interpolator]. The outputs of this stage are
 * [RateTimedBuffer]s, which keep track of what the original timestamps were, and what the
 * playback rate was.
 */
internal class DecoderTimer(
    private val track: MediaTrack,
    private val interpolator: Interpolator
) : PipelineStage("DecoderTimer") {
    /**
     * MIN_VALUE marks that no chunk has been timed yet.
     */
    private var lastOutputTime = Long.MIN_VALUE
    private var lastInputTime = Long.MIN_VALUE

    override fun apply(state: Chunk): StageState {
        if (state is EndOfStream) return state
        // Its output is itself a ReleasableBuffer, so a second pass would re-time already
        // interpolated times.
        if (state.buffer is RateTimedBuffer) throw IllegalArgumentException("Can't apply DecoderTimer twice.")

        // Any other buffer type throws ClassCastException.
        val inputTime = (state.buffer as ReleasableBuffer).timestamp
        val outputTime = interpolator.interpolate(track, inputTime)
        // Output time elapsed over input time elapsed: inputs 0 then 1000, mapped to 0 then 2000,
        // give 2.0. The first chunk gets 1.0.
        val playbackRate = if (lastOutputTime == Long.MIN_VALUE) {
            1.0
        } else {
            (outputTime - lastOutputTime).toDouble() / (inputTime - lastInputTime)
        }

        lastOutputTime = outputTime
        lastInputTime = inputTime

        return Chunk(
            RateTimedBuffer(
                buffer = state.buffer.buffer,
                inputTimestamp = inputTime,
                timestamp = outputTime,
                playbackRate = playbackRate,
                release = state.buffer.release
            )
        )
    }
}
