package xyz.cyritec.loam.storage

import java.io.File

// Sort key: whether the file was modified within the last hour.
internal class UsedWithinHourKey(private val now: Long) : (File) -> Comparable<*> {
    /**
     * Since false sorts before true, files older than one hour (KEEP_UNOPENED_MS) come first.
     */
    override fun invoke(it: File): Comparable<*> =
        (now - it.lastModified() < StorageEngine.KEEP_UNOPENED_MS)
}
