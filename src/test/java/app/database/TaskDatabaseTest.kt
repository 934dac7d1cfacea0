/*
 * Checks, on Robolectric's SQLite, that TaskDatabase reads the rows of one batch into task objects
 * and that its update helpers write their columns. Rows go in by raw insert through the exposed
 * database. Each test therefore sets exactly the columns it needs and checks only the mapping.
 */
package app.database

import android.content.ContentValues
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TaskDatabaseTest {
    private val taskDatabase = TaskDatabase(RuntimeEnvironment.getApplication())

    /**
     * Strings are put as text and every other value is cast to Long. Only String and Long may be
     * passed; an Int would throw ClassCastException.
     */
    private fun insert(vararg values: Pair<String, Any>): Long = taskDatabase.database!!.insert(
        "CompressionTasks", null,
        ContentValues().apply { values.forEach { (key, value) -> if (value is String) put(key, value) else put(key, value as Long) } }
    )

    @Test
    fun queryBatchMapsRowsToTasks() {
        val id = insert("batchId" to 3L, "status" to "queued", "progress" to 40L, "ffmpegCommand" to "-i a.mp4 b.mp4",
            "videoDuration" to 90L, "width" to 640L, "audioSampleRate" to 44100L, "isTwoPassRequest" to 1L,
            "isSecondPass" to 0L)
        // A row of another batch, which queryBatch(3) must leave out.
        insert("batchId" to 4L, "status" to "queued")

        val task = taskDatabase.queryBatch(3).single()
        assertEquals(id, task.id)
        assertEquals("queued", task.status)
        assertEquals(40L, task.progress)
        assertEquals("-i a.mp4 b.mp4", task.ffmpegCommand)
        assertEquals(90L, task.videoDuration)
        // width and audioSampleRate come back as Int, while progress and videoDuration come back
        // as Long.
        assertEquals(640, task.width)
        assertEquals(44100, task.audioSampleRate)
        // A column never set reads as null, not zero.
        assertNull(task.height)
        // The stored 1 and 0 come back as true and false.
        assertTrue(task.isTwoPassRequest)
        assertFalse(task.isSecondPass)
        // A batch with no rows gives an empty list, not null.
        assertTrue(taskDatabase.queryBatch(5).isEmpty())
    }

    @Test
    fun updatesWriteTheirColumns() {
        val id = insert("batchId" to 3L, "status" to "queued", "progress" to 40L)

        taskDatabase.updateSecondPass(id, true)
        var task = taskDatabase.queryBatch(3).single()
        assertTrue(task.isSecondPass)
        // Setting the second pass also puts progress back to 0 from the 40 stored.
        assertEquals(0L, task.progress)

        // The first map holds the columns to match and the second the new values.
        taskDatabase.updateWhere(mapOf("id" to id), mapOf("progress" to 55))
        taskDatabase.updateSecondPass(id, false)
        taskDatabase.updateStatusWithError(id, "error", "ffmpeg failed")
        taskDatabase.updateNativeCompressed(id, true)
        taskDatabase.updateCompressedAssetId(id, "123")
        task = taskDatabase.queryBatch(3).single()
        assertFalse(task.isSecondPass)
        assertEquals(55L, task.progress)
        assertEquals("error", task.status)
        assertEquals("ffmpeg failed", task.errorMessage)
        assertEquals(1, task.nativeCompressed)
        // readRow turns the cursor's current row into a map of column name to value, so it needs
        // moveToFirst first.
        val row = taskDatabase.database!!.rawQuery("SELECT * FROM CompressionTasks", null).use {
            it.moveToFirst()
            taskDatabase.readRow(it)
        }
        assertEquals("123", row["compressedAssetEntityId"])
        // One of the updates above stamped lastStatusOrProgressUpdatedTime, which the insert left
        // unset.
        assertTrue(row["lastStatusOrProgressUpdatedTime"] as Long > 0)
    }
}
