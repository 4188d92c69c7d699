/*
 * Binds Kotlin to native storage functions through JNI. load must run before any external function
 * is called, because the native symbols resolve only once the libraries are loaded. storageNew
 * returns a Long that the other calls take back as ctx.
 */
package xyz.cyritec.loam.storage

/**
 * JNI bindings to the storage engine. [load] loads libc++_shared, libstorage
 * and the JNI shim liblogos_storage_jni once.
 */
object StorageNative {
    @Volatile private var loaded = false

    @Synchronized
    fun load() {
        // With the synchronized method and the volatile flag, concurrent callers load the
        // libraries at most once, and later calls return at once.
        if (loaded) return
        // If any load throws, loaded stays false, so the next call retries from the first library.
        System.loadLibrary("c++_shared")
        System.loadLibrary("storage")
        System.loadLibrary("logos_storage_jni")
        loaded = true
    }

    external fun storageSetup()

    external fun storageNew(configJson: String): Long

    external fun storageStart(ctx: Long): String
    external fun storageStop(ctx: Long): String
    external fun storageDestroy(ctx: Long): String

    external fun storageVersion(ctx: Long): String
    external fun storageDebug(ctx: Long): String
    external fun storageSpr(ctx: Long): String
    external fun storageConnect(ctx: Long, peerId: String, addrs: Array<String>?): String
    external fun storageExists(ctx: Long, cid: String): String
    external fun storageDelete(ctx: Long, cid: String): String
    external fun storageFetch(ctx: Long, cid: String): String

    external fun storageDownloadInit(ctx: Long, cid: String, chunkSize: Long, local: Boolean): String
    external fun storageDownloadStream(ctx: Long, cid: String, chunkSize: Long, local: Boolean, filePath: String): String
    external fun storageDownloadManifest(ctx: Long, cid: String): String
    external fun storageDownloadCancel(ctx: Long, cid: String): String

    external fun storageClose(ctx: Long): String
}
