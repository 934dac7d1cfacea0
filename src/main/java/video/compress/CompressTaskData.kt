/*
 * Holds one compression task's settings and state, built from a loosely typed map by fromMap.
 * Whole numbers are read as Long and converted to Int where the class stores Int, and flags stored
 * as 1 or 0 become Booleans.
 */
package video.compress

data class CompressTaskData(
        val id: Long?,
        val batchId: Long?,
        val compressionIndex: Long?,
        val status: String?,
        val ffmpegCommand: String?,
        val progress: Number?,
        val errorMessage: String?,
        val inputFileAbsolutePath: String?,
        val outputFileAbsolutePath: String?,
        val videoDuration: Long?,
        val startDuration: Long?,
        val endDuration: Long?,
        val videoBitrate: Long?,
        val audioBitrate: Long?,
        val audioSampleRate: Int?,
        val height: Int?,
        val width: Int?,
        val nativeCompressed: Int?,
        val isTwoPassRequest: Boolean,
        val isSecondPass: Boolean,
        val ffmpegTwoPassCommand: String?
) {
    companion object {
        /**
         * Each cast key must be absent, null or of exactly the cast type: an Int under "id" throws
         * ClassCastException. Only status, ffmpegCommand and errorMessage accept any value,
         * through toString.
         */
        fun fromMap(map: Map<String, Any?>): CompressTaskData {
            // isTwoPassRequest is true only for the Long 1, and any other non-null non-Long value
            // throws. isSecondPass compares without a cast, so an Int 1 yields false instead of an
            // error. toInt keeps the low 32 bits, so a height of 4294967297 becomes 1.
            return CompressTaskData(
                id = map["id"] as Long?,
                batchId = map["batchId"] as Long?,
                compressionIndex = map["compressionIndex"] as Long?,
                status = map["status"]?.toString(),
                ffmpegCommand = map["ffmpegCommand"]?.toString(),
                progress = map["progress"] as Number?,
                errorMessage = map["errorMessage"]?.toString(),
                inputFileAbsolutePath = map["inputFileAbsolutePath"] as String?,
                outputFileAbsolutePath = map["outputFileAbsolutePath"] as String?,
                videoDuration = map["videoDuration"] as Long?,
                isTwoPassRequest = (map["isTwoPassRequest"] as Long?) == 1L,
                isSecondPass = map["isSecondPass"] == 1L,
                ffmpegTwoPassCommand = map["ffmpegTwoPassCommand"] as String?,
                videoBitrate = map["videoBitrate"] as Long?,
                audioBitrate = map["audioBitrate"] as Long?,
                audioSampleRate = (map["audioSampleRate"] as Long?)?.toInt(),
                height = (map["height"] as Long?)?.toInt(),
                width = (map["width"] as Long?)?.toInt(),
                nativeCompressed = (map["nativeCompressed"] as Long?)?.toInt(),
                startDuration = map["startDuration"] as Long?,
                endDuration = map["endDuration"] as Long?,
        )
        }
    }
}
