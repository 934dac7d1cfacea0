// Stand-in for the transcoder library's minified data source: a media file and its clip bounds.
package c4

import java.io.File

interface c_2 {
    val file: File

    /** Where the clip starts, in microseconds. */
    val clipStartUs: Long

    /** Where the clip ends, in microseconds; 0 means the end of the file. */
    val clipEndUs: Long
}
