/*
 * Checks FileUtils on Robolectric. It covers the media id taken from a scanned uri, folder
 * creation and file deletion that can be repeated, and the write-permission request.
 */
package com.belrobex.video_compressor

import android.Manifest
import android.net.Uri
import android.os.Build
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileUtilsTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun scannedUriGivesTheMediaId() {
        val calls = mutableListOf<Pair<String?, String>>()
        // The id handed to the callback is 123, the number at the end of the uri, paired with the
        // scanned path.
        FileUtils.notifyMediaScanned({ id, path -> calls.add(id to path) }, "/videos/a.mp4",
            Uri.parse("content://media/external/video/media/123"))
        // Without a uri the scan failed, and the callback is not called.
        FileUtils.notifyMediaScanned({ id, path -> calls.add(id to path) }, "/videos/b.mp4", null)
        assertEquals(listOf("123" to "/videos/a.mp4"), calls)
    }

    @Test
    fun foldersAreCreatedAndFilesDeleted() {
        // Creating the activity fills MainActivity's static context and activity before FileUtils
        // is called.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val folderPath = File(folder.root, "a/b").path
        assertTrue(FileUtils.createFolder(folderPath))
        // A folder that already exists still gives true, and the nested a/b is made in one call.
        assertTrue(FileUtils.createFolder(folderPath))
        val file = File(folderPath, "c.mp4").apply { writeText("video") }
        FileUtils.deleteFile(file.path)
        // Deleting a file that is already gone does not throw.
        FileUtils.deleteFile(file.path)
        assertFalse(file.exists())
    }

    @Test
    fun writePermissionIsRequestedBelowAndroidQ() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val application = shadowOf(activity.application)
        // SDK_INT is saved so the finally block can restore it; a changed value would otherwise
        // carry into later tests in the same process.
        val sdk = Build.VERSION.SDK_INT
        // With SDK_INT forced to Q, ensureWritePermission still asks for the permission.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        try {
            application.denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // With the permission denied it gives false, and a request goes through the current
            // activity for that one permission with code 2408.
            assertFalse(FileUtils.ensureWritePermission())
            val request = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
            assertEquals(2408, request.requestCode)

            application.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // Once the permission is granted, it gives true.
            assertTrue(FileUtils.ensureWritePermission())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
