// Stand-in for the support library's minified service helper: puts a service in the foreground.
package F

import android.app.Notification
import android.app.Service
import android.os.Build

object u_2 {
    @JvmStatic
    fun a(service: Service, id: Int, notification: Notification, foregroundServiceType: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(id, notification, foregroundServiceType)
        } else {
            service.startForeground(id, notification)
        }
    }
}
