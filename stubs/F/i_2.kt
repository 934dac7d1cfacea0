// Stand-in for the support library's minified notification helper; e_2 is its notification builder,
// on android.app.Notification.Builder.
package F

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

class i_2 {
    class e_2(context: Context, channelId: String) {
        /**
         * This constructor needs API 26, unlike the support library builder, which also works on
         * older versions.
         */
        private val builder = Notification.Builder(context, channelId)

        /** Small icon. */
        fun G(icon: Int) = apply { builder.setSmallIcon(icon) }

        /** Title. */
        fun o(title: CharSequence?) = apply { builder.setContentTitle(title) }

        /** Content text. */
        fun n(text: CharSequence?) = apply { builder.setContentText(text) }

        /** Colour. */
        fun k(color: Int) = apply { builder.setColor(color) }

        /** Content intent. */
        fun m(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }

        /** Auto cancel. */
        fun g(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }

        /** Progress bar. */
        fun C(max: Int, progress: Int, indeterminate: Boolean) =
            apply { builder.setProgress(max, progress, indeterminate) }

        /** Builds the notification. */
        fun d(): Notification = builder.build()
    }
}
