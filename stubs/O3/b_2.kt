// Stand-in for the transcoder library's minified size.
package O3

class b_2(val width: Int, val height: Int)
