// Stand-in for the support library's minified activity helper: asks the user for permissions.
package F

import android.app.Activity

object a_2 {
    @JvmStatic
    fun p(activity: Activity, permissions: Array<String>, requestCode: Int) {
        // Calls Activity.requestPermissions, which exists only from API 23, unlike the support
        // library helper, which also serves older versions.
        activity.requestPermissions(permissions, requestCode)
    }
}
