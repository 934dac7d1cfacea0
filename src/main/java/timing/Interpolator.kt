/*
 * A single-method mapping from a track timestamp to play time; a lambda can supply it.
 */
package timing

import track.MediaTrack

/**
 * Maps a timestamp of a track to the time at which it is played.
 */
fun interface Interpolator {
    fun interpolate(track: MediaTrack, time: Long): Long
}
