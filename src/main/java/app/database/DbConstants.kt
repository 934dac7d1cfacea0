/*
 * Names the SQLite database file and defines its one CompressionTasks table, keyed by an
 * auto-incremented id. Flags such as isTwoPassRequest, isSecondPass and nativeCompressed are kept
 * as INTEGER 0 or 1. The table is only created when it is absent, so a changed column list does
 * not alter a database file that already holds the table.
 */
package app.database

object DbConstants {
    const val databaseName = "video_compressor.db"

    // Every column that CompressTaskData.fromMap reads or TaskDatabase writes.
    const val createCompressionTasks = """CREATE TABLE IF NOT EXISTS CompressionTasks (
        id INTEGER PRIMARY KEY AUTOINCREMENT,
        batchId INTEGER,
        compressionIndex INTEGER,
        status TEXT,
        ffmpegCommand TEXT,
        ffmpegTwoPassCommand TEXT,
        progress INTEGER,
        errorMessage TEXT,
        inputFileAbsolutePath TEXT,
        outputFileAbsolutePath TEXT,
        videoDuration INTEGER,
        startDuration INTEGER,
        endDuration INTEGER,
        videoBitrate INTEGER,
        audioBitrate INTEGER,
        audioSampleRate INTEGER,
        height INTEGER,
        width INTEGER,
        nativeCompressed INTEGER,
        isTwoPassRequest INTEGER,
        isSecondPass INTEGER,
        compressedAssetEntityId TEXT,
        lastStatusOrProgressUpdatedTime INTEGER
    )"""
}
