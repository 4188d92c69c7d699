/*
 * Keeps only regular files, dropping directories and missing paths.
 */
package xyz.cyritec.loam.storage

import java.io.File

internal object RegularFileFilter : (File) -> Boolean {
    override fun invoke(it: File): Boolean = it.isFile
}
