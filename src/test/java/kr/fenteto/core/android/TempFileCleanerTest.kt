/*
 * Checks TempFileCleaner.cleanCacheDirectory on a real temporary folder with a fixed now: loose
 * and nested files are deleted, an export 60 seconds old is deleted, and one 59 seconds old is
 * kept.
 */
package kr.fenteto.core.android

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TempFileCleanerTest {
    @Test
    fun cleanerDeletesTheCacheButSparesRecentExports() {
        val now = 1_000_000_000L
        val cache = Files.createTempDirectory("cache").toFile()
        File(cache, "a.tmp").writeBytes(ByteArray(100))
        File(cache, "nested/b.tmp").apply { parentFile.mkdirs(); writeBytes(ByteArray(20)) }
        val exports = File(cache, "exports").apply { mkdirs() }
        val old = File(exports, "old.json").apply { writeBytes(ByteArray(3)); setLastModified(now - 60_000L) }
        val recent = File(exports, "recent.json").apply { writeBytes(ByteArray(5)); setLastModified(now - 59_000L) }

        // Three files go (a.tmp, nested/b.tmp, old.json) for 100 + 20 + 3 = 123 bytes; exactly 60
        // s of age is already too old to keep.
        assertEquals(TempFileCleanResult(3, 123L, 1), TempFileCleaner.cleanCacheDirectory(cache, now))
        assertFalse(old.exists())
        assertTrue(recent.exists())
        // The emptied nested folder is removed as well, not just its file.
        assertFalse(File(cache, "nested").exists())
        // A directory that does not exist gives all-zero counts instead of an error.
        assertEquals(TempFileCleanResult(0, 0L, 0), TempFileCleaner.cleanCacheDirectory(File(cache, "missing"), now))
        cache.deleteRecursively()
    }
}
