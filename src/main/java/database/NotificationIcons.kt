/*
 * Resource id of the small icon shown on the app's notifications.
 */
package database

import com.belrobex.video_compressor.R

object NotificationIcons {
    val smallIcon = R.drawable.ic_notification
}
