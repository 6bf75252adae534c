/*
 * Writes timestamped log lines to a file under the app's files directory, optionally echoing them
 * to logcat, and rotates that file into sequence-numbered archives. `init` must run first: it
 * archives any non-empty file left from the previous session and opens an append writer, and until
 * then every log call is ignored. Each write takes the object's lock, rotates the file once it
 * would pass 1 MiB, then writes and flushes as needed. Pruning of old archives runs on one
 * background daemon thread, so rotation never waits for deletes.
 */
package com.raldeza.driveahead.appinsights.log

import android.content.Context
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

object Logger {
    private lateinit var logFile: File
    private var writer: BufferedWriter? = null
    /**
     * Lines written since the last flush; reset whenever a new writer is opened.
     */
    private var linesSinceFlush = 0
    private var debugEnabled = false

    private const val MAX_FILE_SIZE = 1024 * 1024 // 1MB
    private const val MAX_FILES = 5
    private const val APP_LOG_PREFIX = "app_log_"
    private const val FLUSH_EVERY_LINES = 32
    private const val LOG_DIR_NAME = "logs"

    private val timestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    /**
     * Captures the six-digit sequence that follows the prefix in archive names.
     */
    private val rotatedNamePattern = Regex("""^$APP_LOG_PREFIX(\d{6})_""")

    private val pruneExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "LoggerPrune").apply { isDaemon = true }
    }

    private lateinit var logDir: File

    @Synchronized
    fun init(context: Context, isDebug: Boolean) {
        debugEnabled = isDebug
        logDir = File(context.filesDir, LOG_DIR_NAME)
        if (!logDir.exists()) logDir.mkdirs()

        logFile = File(logDir, "app_log.txt")
        // The active file is named "app_log.txt", which does not start with the "app_log_" prefix,
        // so it is never listed as an archive.
        if (logFile.exists() && logFile.length() > 0L && !logFile.renameTo(nextLogFile())) {
            Log.e("Logger", "Failed to rotate previous session log")
        }

        try {
            logFile.createNewFile()
            writer = BufferedWriter(FileWriter(logFile, true))
            linesSinceFlush = 0
        } catch (e: IOException) {
            Log.e("Logger", "Error initializing log file", e)
        }

        schedulePrune()
    }

    /**
     * Sorts by sequence, then by name; names without a six-digit sequence get -1 and sort after
     * every numbered archive.
     */
    fun rotatedLogsNewestFirst(): List<File> = logDir.listFiles { file -> isAppLogFile(file) }
        ?.sortedWith(compareByDescending<File> { rotatedSeq(it.name) }.thenByDescending { it.name })
        ?: emptyList()

    fun oldestRotatedLog(): File? {
        // Returns null instead of listing files before `init` has set the directory.
        if (!::logDir.isInitialized) return null
        return rotatedLogsNewestFirst().lastOrNull()
    }

    private fun isRotatedLogFile(file: File): Boolean =
        file.name.startsWith(APP_LOG_PREFIX) && file.name.endsWith(".txt")

    private fun isAppLogFile(file: File): Boolean =
        file.name.startsWith(APP_LOG_PREFIX) && file.name.endsWith(".txt")

    private fun nextLogFile(): File {
        val files = logDir.listFiles { file -> isRotatedLogFile(file) }
        // Continues from the highest existing sequence, or starts at 0 when there is none; with
        // archives 000002 and 000003 present, the next name uses 000004.
        var seq = (files?.maxOfOrNull { rotatedSeq(it.name) } ?: -1L) + 1L
        val stamp = fileNameFormat.format(Date())
        var candidate = File(logDir, "${APP_LOG_PREFIX}${String.format(Locale.US, "%06d", seq)}_$stamp.txt")
        // Bumps the sequence until the name is free, so an existing archive is never overwritten.
        while (candidate.exists()) {
            seq++
            candidate = File(logDir, "${APP_LOG_PREFIX}${String.format(Locale.US, "%06d", seq)}_$stamp.txt")
        }
        return candidate
    }

    private val fileNameFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())

    private fun rotatedSeq(name: String): Long =
        rotatedNamePattern.find(name)?.groupValues?.get(1)?.toLong() ?: -1L

    /**
     * Logcat output depends on the debug flag, but the file write happens in every build.
     */
    fun d(tag: String, message: String) {
        if (debugEnabled) Log.d(tag, message)
        write("DEBUG", tag, message, null)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        if (debugEnabled) Log.e(tag, message, throwable)
        write("ERROR", tag, message, throwable)
    }

    fun i(tag: String, message: String) {
        if (debugEnabled) Log.i(tag, message)
        write("INFO", tag, message, null)
    }

    fun w(tag: String, message: String) {
        if (debugEnabled) Log.w(tag, message)
        write("WARN", tag, message, null)
    }

    private fun rotateIfNeeded(line: String) {
        // For example, a file of 1,048,500 bytes plus a 100-byte line gives 1,048,600, which
        // exceeds 1,048,576 and triggers rotation.
        val needsRotate = logFile.length() + line.toByteArray().size > MAX_FILE_SIZE
        if (!needsRotate) return

        try { writer?.close() } catch (e: IOException) { Log.e("Logger", "Error closing writer during rotation", e) }

        val rotated = nextLogFile()
        if (logFile.renameTo(rotated)) {
            Log.i("Logger", "Rotated log file to ${rotated.name}")
        } else {
            Log.e("Logger", "Failed to rotate log file")
        }

        // Reopens "app_log.txt" even if the rename failed, in which case appending continues to
        // the old file.
        logFile = File(logDir, "app_log.txt")
        try {
            logFile.createNewFile()
            writer = BufferedWriter(FileWriter(logFile, true))
            linesSinceFlush = 0
        } catch (e: IOException) {
            Log.e("Logger", "Error creating new log file", e)
        }
        schedulePrune()
    }

    @Synchronized
    private fun write(level: String, tag: String, message: String, throwable: Throwable?) {
        // Drops the message if `init` never ran or the writer could not be opened.
        if (!::logFile.isInitialized || writer == null) return

        val timestamp = timestampFormat.format(Date())
        val logLine = buildString {
            append("$timestamp [$level] $tag: $message")
            if (throwable != null) append("\n${Log.getStackTraceString(throwable)}")
            append("\n")
        }

        try {
            // Rotation runs inside this synchronized method, so no other write can use the writer
            // while it is being replaced.
            rotateIfNeeded(logLine)
            val w = writer ?: return
            w.write(logLine)
            linesSinceFlush++
            if (level == "WARN" || level == "ERROR" || linesSinceFlush >= FLUSH_EVERY_LINES) {
                w.flush()
                linesSinceFlush = 0
            }
        } catch (e: IOException) {
            Log.e("Logger", "Error writing log to file", e)
        }
    }

    private fun schedulePrune() {
        try {
            pruneExecutor.execute { pruneOldLogs() }
        } catch (e: RejectedExecutionException) {
            // Executor no longer accepts tasks; skip pruning
        }
    }

    private fun pruneOldLogs() {
        runCatching {
            // Keeps the five newest archives and deletes the rest; any exception is swallowed.
            rotatedLogsNewestFirst().drop(MAX_FILES).forEach { it.delete() }
        }
    }

    internal fun awaitPruneIdle() {
        try {
            // Because the executor has only one thread, this empty task finishes only after every
            // earlier prune has run; the wait gives up after five seconds.
            pruneExecutor.submit(Runnable { }).get(5, TimeUnit.SECONDS)
        } catch (_: Exception) {
        }
    }
}
