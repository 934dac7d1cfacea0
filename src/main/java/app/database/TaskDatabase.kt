/*
 * Stores compression task rows in an SQLite database file in the app data directory, and reads and
 * updates them. The constructor opens or creates the file and runs the table-creation statement,
 * so the handle is ready before any query. queryBatch turns each row of one batch into a
 * column-name map through readRow, then converts each map to CompressTaskData. Every update method
 * builds a column-to-value map and passes it to updateWhere, filtering on the row id. Status and
 * second-pass updates also stamp lastStatusOrProgressUpdatedTime with the current epoch
 * milliseconds.
 */
package app.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.Cursor.FIELD_TYPE_BLOB
import android.database.Cursor.FIELD_TYPE_FLOAT
import android.database.Cursor.FIELD_TYPE_INTEGER
import android.database.Cursor.FIELD_TYPE_NULL
import android.database.Cursor.FIELD_TYPE_STRING
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import io.flutter.util.PathUtils
import video.compress.CompressTaskData

class TaskDatabase(context: Context) {
    var database: SQLiteDatabase?
    val tag = "DBService"

    init {
        database = SQLiteDatabase.openDatabase(
            "${PathUtils.getDataDirectory(context)}/${DbConstants.databaseName}",
            null,
            SQLiteDatabase.CREATE_IF_NECESSARY,
        )
        // database is nullable, so this call and every later one use ?. and do nothing when it is
        // null.
        database?.execSQL(DbConstants.createCompressionTasks)
    }


    /**
     * Reads all the columns of the current cursor row into a map keyed by column name.
     */
    fun readRow(cursor: Cursor): Map<String, Any?> {
        val map = HashMap<String, Any?>()
        val columnNames = cursor.columnNames
        val columnsNumber = columnNames.size
        for (i in 0 until columnsNumber) {
            // The column's storage type picks the getter, so integers come back as Long and reals
            // as Double.
            when (cursor.getType(i)) {
                FIELD_TYPE_NULL -> map[columnNames[i]] = null
                FIELD_TYPE_INTEGER -> map[columnNames[i]] = cursor.getLong(i)
                FIELD_TYPE_FLOAT -> map[columnNames[i]] = cursor.getDouble(i)
                FIELD_TYPE_STRING -> map[columnNames[i]] = cursor.getString(i)
                FIELD_TYPE_BLOB -> map[columnNames[i]] = cursor.getBlob(i)
            }
        }
        return map
    }

    fun queryBatch(batchId: Long): List<CompressTaskData> {
        val cursor = database?.rawQuery(
            "SELECT * FROM CompressionTasks WHERE batchId=$batchId",
            null
        )

        // Rows are copied into plain maps before the cursor is closed; a null cursor or no
        // matching rows gives an empty list.
        val list = buildList<Map<String, Any?>> {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    add(readRow(cursor))
                }
            }
        }
        cursor?.close()
        Log.d(tag, "getBatch: $list")
        return list.map { CompressTaskData.fromMap(it)}
    }


    fun currentTime(): Long {
        return System.currentTimeMillis()
    }

    fun toPlaceholder(key: String): CharSequence = "$key = ?"


    fun updateWhere(query: Map<String, Any>, update: Map<String, Any>) {
        val whereKeys = query.keys.toList()
        // Filter values are turned into strings in the same iteration order as whereKeys, so each
        // value lines up with its placeholder.
        val whereArgs = query.values.map { if (it is String) "\"$it\"" else it.toString() }
        val valuesContentValues = ContentValues().apply {
            // A value whose type is not matched below is left out of the update without any error.
            update.forEach { (key, value) ->
                when (value) {
                    is Int -> put(key, value)
                    is String -> put(key, value)
                    is Long -> put(key, value)
                    is Float -> put(key, value)
                    is Short -> put(key, value)
                    is Double -> put(key, value)
                    is Boolean -> put(key, value)
                }
            }
        }

        // For example, the filter mapOf("id" to 5) gives the clause "id = ?".
        val where = whereKeys.joinToString(" AND ", transform = this::toPlaceholder)

        // The count of changed rows that update reports is not passed back to callers.
        database?.update(
            "CompressionTasks",
            valuesContentValues,
            where,
            whereArgs.toTypedArray()
        )
    }

    fun updateSecondPass(id: Long, isSecondPass: Boolean) {
        // The flag is stored as 1 or 0, and progress is reset to 0 only when a second pass starts.
        updateWhere(mapOf("id" to id), buildMap {
            put("isSecondPass", if (isSecondPass) 1 else 0)
            put("lastStatusOrProgressUpdatedTime", currentTime())
            if(isSecondPass) put("progress", 0)
        })
    }

    fun updateCompressedAssetId(id: Long, compressedAssetEntityId: String) {
        updateWhere(mapOf("id" to id), mapOf(
            "compressedAssetEntityId" to compressedAssetEntityId
        ))
    }

    fun updateNativeCompressed(id: Long, isNativeCompressed: Boolean) {
        updateWhere(mapOf("id" to id), mapOf(
            "nativeCompressed" to if (isNativeCompressed) 1 else 0
        ))
    }

    fun updateStatus(id: Long, status: String) {
        updateWhere(mapOf("id" to id), mapOf(
            "status" to status,
            "lastStatusOrProgressUpdatedTime" to currentTime()
        ))
    }

    /**
     * This works like updateStatus, and also stores the error text in the same single-row update.
     */
    fun updateStatusWithError(id: Long, status: String, errorMessage: String) {
        updateWhere(mapOf("id" to id), mapOf(
            "status" to status,
            "lastStatusOrProgressUpdatedTime" to currentTime(),
                "errorMessage" to errorMessage
            ))
    }


}
