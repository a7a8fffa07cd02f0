package com.pelririx.android.stats.logging

import android.content.Context
import android.util.Log
import com.pelririx.android.stats.PelririxStats
import java.io.File

/**
 * Debug lines reach Logcat under the SDK tag when that tag is loggable at DEBUG
 * (adb shell setprop log.tag.PelririxStats DEBUG). Errors always do. While file writing is
 * enabled, every line is also appended to a file in the app's files dir.
 */
object StatsLogger {
    private const val LOG_FILE_NAME = "pelririx_stats_log.txt"

    @Volatile
    private var logFile: File? = null

    fun isDebugEnabled(): Boolean = Log.isLoggable(PelririxStats.TAG, Log.DEBUG)

    fun enableFileWriting(context: Context, enabled: Boolean) {
        logFile = if (enabled) File(context.filesDir, LOG_FILE_NAME) else null
    }

    internal fun log(priority: Int, message: () -> String, e: Throwable? = null) {
        val file = logFile
        val toLogcat = priority == Log.ERROR || isDebugEnabled()
        if (!toLogcat && file == null) return
        val text = message()
        if (priority == Log.ERROR) Log.e(PelririxStats.TAG, text, e)
        else if (toLogcat) Log.d(PelririxStats.TAG, text)
        if (file != null) synchronized(this) {
            file.appendText("${System.currentTimeMillis()} ${if (priority == Log.ERROR) "E" else "D"} $text${e?.let { " ($it)" } ?: ""}\n")
        }
    }
}

fun logd(message: () -> String) = StatsLogger.log(Log.DEBUG, message)

fun loge(message: () -> String) = StatsLogger.log(Log.ERROR, message)

fun loge(e: Throwable, message: () -> String) = StatsLogger.log(Log.ERROR, message, e)

@JvmName("logeThrown")
fun Throwable.loge(message: () -> String) = StatsLogger.log(Log.ERROR, message, this)
