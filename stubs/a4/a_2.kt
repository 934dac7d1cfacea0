// Stand-in for the transcoder library's minified resizer: resizes video to exactly the size given.
package a4

class a_2(val size: O3.b_2)
