// Stand-in for the support library's minified context helper: the state of a permission.
package G

import android.content.Context

object b_2 {
    @JvmStatic
    fun a(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
