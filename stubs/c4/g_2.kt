// Stand-in for the transcoder library's minified uri data source: the whole file at the uri's path.
package c4

import android.content.Context
import android.net.Uri
import java.io.File

class g_2(context: Context, uri: Uri) : c_2 {
    /**
     * The context is ignored and only plain file paths work here, while the library reads the uri
     * through the context, so content uris work too.
     */
    override val file = File(uri.path.orEmpty())
    override val clipStartUs = 0L
    override val clipEndUs = 0L
}
