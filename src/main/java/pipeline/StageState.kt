/*
 * States passed between stages; EndOfStream is itself a Chunk, so stages receive it through apply.
 */
package pipeline

abstract class StageState {
    /** A buffer passing through the pipeline. */
    open class Chunk(val buffer: Any) : StageState()

    /** The chunk that marks the end of the stream. */
    object EndOfStream : Chunk(Unit)
}
