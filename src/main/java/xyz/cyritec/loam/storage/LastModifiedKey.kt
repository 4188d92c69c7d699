/*
 * Sort key: a file's last-modified time in milliseconds, 0 when unavailable.
 */
package xyz.cyritec.loam.storage

import java.io.File

internal object LastModifiedKey : (File) -> Comparable<*> {
    override fun invoke(it: File): Comparable<*> = it.lastModified()
}
