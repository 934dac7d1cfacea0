/*
 * The kinds of track that an Interpolator is told a timestamp belongs to.
 */
package track

/** The kind of a track. */
enum class MediaTrack {
    AUDIO,
    VIDEO
}
