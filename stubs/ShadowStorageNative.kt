/*
 * Stand-in for the native storage node (libc++_shared, libstorage and liblogos_storage_jni behind
 * StorageNative), which can't be had here. The network it reaches is the folder named by the
 * system property loam.storage.network: one subfolder per peer id, holding files named by cid.
 * A node reaches only the peers that storageConnect named, and copies a dataset into its data-dir
 * before it streams it out. Each connect is logged under the tag STORAGE-STUB and takes DIAL_MS.
 */
package loam.stubs

import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import xyz.cyritec.loam.storage.StorageNative

@Implements(value = StorageNative::class, isInAndroidSdk = false)
class ShadowStorageNative {
    private class Node(val dataDir: File) {
        @Volatile var started = false
        val peers: MutableSet<String> = ConcurrentHashMap.newKeySet()
        val cancelled: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    companion object {
        const val NETWORK = "loam.storage.network"
        const val TAG = "STORAGE-STUB"

        /* Time a chunk takes on the stand-in's network, so that a download can be watched and cancelled. */
        private const val CHUNK_MS = 20L

        /* Time a connect takes to dial its peer. */
        private const val DIAL_MS = 50L

        private val nodes = ConcurrentHashMap<Long, Node>()
        private val handles = AtomicLong()

        private fun ok(msg: String? = null) = JSONObject().put("ok", true).apply { if (msg != null) put("msg", msg) }.toString()
        private fun err(e: String) = JSONObject().put("ok", false).put("err", e).toString()
    }

    private fun call(ctx: Long, block: Node.() -> String): String {
        val n = nodes[ctx] ?: return err("no node for handle $ctx")
        if (!n.started) return err("node $ctx is not started")
        return n.block()
    }

    /* The copy of the dataset that a connected peer holds, if any. */
    private fun Node.source(cid: String): File? {
        val net = System.getProperty(NETWORK) ?: return null
        return peers.map { File(File(net, it), cid) }.firstOrNull { it.isFile }
    }

    @Implementation fun storageSetup() {}

    @Implementation
    fun storageNew(configJson: String): Long = try {
        val dir = File(JSONObject(configJson).getString("data-dir"))
        if (!dir.isDirectory && !dir.mkdirs()) 0L
        else handles.incrementAndGet().also { nodes[it] = Node(dir) }
    } catch (_: Exception) { 0L }

    @Implementation
    fun storageStart(ctx: Long): String {
        val n = nodes[ctx] ?: return err("no node for handle $ctx")
        n.started = true
        return ok()
    }

    @Implementation fun storageStop(ctx: Long): String = call(ctx) { started = false; ok() }
    @Implementation fun storageClose(ctx: Long): String = if (nodes.containsKey(ctx)) ok() else err("no node for handle $ctx")
    @Implementation fun storageDestroy(ctx: Long): String = if (nodes.remove(ctx) != null) ok() else err("no node for handle $ctx")

    @Implementation
    fun storageConnect(ctx: Long, peerId: String, addrs: Array<String>?): String = call(ctx) {
        val net = System.getProperty(NETWORK)
        Log.d(TAG, "connect $peerId ${addrs?.joinToString(" ")}")
        Thread.sleep(DIAL_MS)
        if (net == null || !File(net, peerId).isDirectory) err("dial failed: peer $peerId unreachable")
        else { peers += peerId; ok() }
    }

    @Implementation
    fun storageDownloadManifest(ctx: Long, cid: String): String = call(ctx) {
        cancelled -= cid
        val src = source(cid) ?: return@call err("block not found: no providers for $cid")
        ok(JSONObject().put("cid", cid).put("datasetSize", src.length()).toString())
    }

    @Implementation
    fun storageFetch(ctx: Long, cid: String): String = call(ctx) {
        val src = source(cid) ?: return@call err("block not found: no providers for $cid")
        src.copyTo(File(dataDir, cid), overwrite = true)
        ok()
    }

    @Implementation
    fun storageDownloadInit(ctx: Long, cid: String, chunkSize: Long, local: Boolean): String = call(ctx) {
        if (File(dataDir, cid).isFile) ok() else err("$cid not found in the local store")
    }

    @Implementation
    fun storageDownloadStream(ctx: Long, cid: String, chunkSize: Long, local: Boolean, filePath: String): String = call(ctx) {
        val src = File(dataDir, cid)
        if (!src.isFile) return@call err("$cid not found in the local store")
        val buf = ByteArray(chunkSize.toInt())
        src.inputStream().use { input -> File(filePath).outputStream().use { out ->
            while (true) {
                if (cid in cancelled) return@call err("download of $cid cancelled")
                val read = input.read(buf)
                if (read < 0) break
                out.write(buf, 0, read)
                Thread.sleep(CHUNK_MS)
            }
        } }
        ok()
    }

    @Implementation
    fun storageDownloadCancel(ctx: Long, cid: String): String = call(ctx) { cancelled += cid; ok() }

    @Implementation
    fun storageDelete(ctx: Long, cid: String): String = call(ctx) {
        if (File(dataDir, cid).delete()) ok() else err("$cid not found in the local store")
    }
}
