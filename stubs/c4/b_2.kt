// Stand-in for the transcoder library's minified clip data source: a source within bounds in microseconds.
package c4

class b_2(source: c_2, override val clipStartUs: Long, override val clipEndUs: Long) : c_2 by source
