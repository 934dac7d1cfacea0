/*
 * A named stage whose apply maps each incoming chunk to the next state.
 */
package pipeline

/**
 * One stage of a media pipeline: it turns each chunk it is given into its next state.
 */
abstract class PipelineStage(val name: String) {
    abstract fun apply(state: StageState.Chunk): StageState
}
