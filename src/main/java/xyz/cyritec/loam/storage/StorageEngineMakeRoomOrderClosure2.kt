package xyz.cyritec.loam.storage

import java.io.File

/**
 * Ascending order puts the least recently modified files first.
 */
internal object StorageEngineMakeRoomOrderClosure2 : (File) -> Comparable<*> {
    override fun invoke(it: File): Comparable<*> = it.lastModified()
}
