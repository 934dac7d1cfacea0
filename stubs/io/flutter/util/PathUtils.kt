// Stand-in for the Flutter engine's io.flutter.util.PathUtils: only the app's data folder.
package io.flutter.util

import android.content.Context

object PathUtils {
    @JvmStatic
    fun getDataDirectory(context: Context): String =
        context.getDir("flutter", Context.MODE_PRIVATE).path
}
