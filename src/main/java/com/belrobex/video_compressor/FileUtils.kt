/*
 * Static helpers for the compressor's file work: checking and requesting the external-storage
 * write permission on API 29 and below, creating folders, deleting outputs, and handing finished
 * files to the media scanner. scanFileToGallery starts a scan and routes its result through
 * notifyMediaScanned, which reduces the returned URI to an id before calling the caller's
 * callback. The permission methods read MainActivity's shared context and activity, so those must
 * be set before createFolder or ensureWritePermission is called.
 */
package com.belrobex.video_compressor

import G.b_2
import F.a_2
import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File

abstract class FileUtils {
    companion object {
        fun notifyMediaScanned(mediaScanCallback: (String?, String) -> Unit, path: String?, uri: Uri?) {

            // A null uri or path throws inside this try, so the failure is recorded to Crashlytics
            // and the callback is skipped.
            try {
                Log.d("addMediaToGallery2:Path", path)
                Log.d("addMediaToGallery2:Uri:", uri!!.toString())

                // The id is the last path segment, e.g. a path of /external/video/media/42 gives
                // "42".
                val id = uri.path?.split("/")?.last()
                Log.d("mediaId", id ?: "")

                mediaScanCallback(id, path!!)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.d("FileUtils", "addMediaToGallery2: $e")
            }
        }

        fun scanFileToGallery(
            path: String?,
            onComplete: (String?, String) -> Unit
        ) {
            // With no path nothing is scanned and onComplete never runs.
            if (path == null) return;

            val filePaths = arrayOf(path)
            MediaScannerConnection.scanFile(
                MainActivity.context, filePaths, null
            ) { scannedPath, uri ->
                notifyMediaScanned(onComplete, scannedPath, uri)
            }
        }

        fun createFolder(dirPath: String):Boolean {
            try {
                // Its result is ignored; creation is attempted either way, and any exception makes
                // createFolder return false.
                ensureWritePermission()
                val folder = File(dirPath)
                if (folder.exists()) return true;
                else folder.mkdirs()
                // The result of mkdirs is not used; whether the folder exists after the call
                // decides the return value.
                return folder.exists()
            } catch (e: Exception) {
                Log.d("FileUtils", "createFolder: $e")
                return false
            }
        }

        fun deleteFile(path: String?) {
            if (path != null) {
                val fileToDelete = File(path)
                if (fileToDelete.exists()) fileToDelete.delete()
            }
        }

        fun isWritePermissionGranted(): Boolean {
            val isGranted = b_2.a(
                MainActivity.context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED

            Log.d("FileUtils", "isWritePermissionGranted: WRITE_EXTERNAL_STORAGE: $isGranted")
            return isGranted
        }

        fun ensureWritePermission() : Boolean {
            // Only API 29 and below check this permission; newer releases return true at once.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                if (!isWritePermissionGranted()) {
                    a_2.p(
                        MainActivity.activity,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        2408
                    )
                }

                return isWritePermissionGranted()
            } else {
                return true
            }
        }
    }
}
