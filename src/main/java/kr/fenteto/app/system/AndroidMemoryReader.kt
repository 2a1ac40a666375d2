/*
 * Builds one LiveMemorySnapshot per call from three sources. ActivityManager's MemoryInfo gives
 * the total, available, threshold and low-memory flag; the parsed /proc/meminfo text is the second
 * source, and this process's PSS is the third. The last two fail soft: if /proc/meminfo can't be
 * read, procMeminfo is null, and if the PSS read fails, ownPssBytes is 0.
 */
package kr.fenteto.app.system

import android.app.ActivityManager
import android.content.Context
import android.os.Debug
import java.io.File
import kr.fenteto.core.format.MemoryFormatter
import kr.fenteto.core.parser.ProcMeminfoParser

/**
 * Reads the device memory from ActivityManager, /proc/meminfo when it is readable, and this
 * process's own PSS.
 */
class AndroidMemoryReader(
    private val appContext: Context,
) {
    fun readSnapshot(epochMillis: Long): LiveMemorySnapshot {
        val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info = ActivityManager.MemoryInfo().also { activityManager.getMemoryInfo(it) }
        val procMeminfo = runCatching { ProcMeminfoParser.parse(File("/proc/meminfo").readText()) }.getOrNull()
        // Debug reports PSS in kB.
        val ownPssBytes = runCatching { Debug.getPss() * 1024L }.getOrDefault(0L)
        // usedPercent is derived from the same MemoryInfo read, so it agrees with totalBytes and
        // availableBytes in the snapshot.
        return LiveMemorySnapshot(
            epochMillis = epochMillis,
            totalBytes = info.totalMem,
            availableBytes = info.availMem,
            usedPercent = MemoryFormatter.calculateUsedPercent(info.totalMem, info.availMem),
            thresholdBytes = info.threshold,
            lowMemory = info.lowMemory,
            procMeminfo = procMeminfo,
            ownPssBytes = ownPssBytes,
        )
    }
}
