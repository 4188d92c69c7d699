package xyz.cyritec.loam.storage

import android.app.Application
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import loam.host.validateNetwork
import loam.stubs.ShadowStorageNative
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals

/**
 * StorageEngine keeps its context, jobs and node for the life of the process; each test starts
 * it afresh on its own application, with a stand-in network in [network].
 */
class StorageFixture(val app: Application, val network: File) {
    init {
        // These fields are static, hence set(null, ...). Resetting node to 0, nodeError to null
        // and clearing jobs keeps state from an earlier test from carrying over.
        for ((name, value) in listOf("app" to app, "node" to 0L, "nodeError" to null))
            StorageEngine::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        (StorageEngine::class.java.getDeclaredField("jobs").apply { isAccessible = true }
            .get(null) as ConcurrentHashMap<*, *>).clear()
        // 1024 shl 20 = 1,073,741,824 bytes (1 GiB), set afresh for each test.
        StorageEngine.cacheCap = 1024L shl 20
        // ShadowStorageNative reads this property on each call, so peers resolve under this test's
        // [network].
        System.setProperty(ShadowStorageNative.NETWORK, network.path)
    }

    val cacheDir get() = File(app.filesDir, "loam-storage/cache")

    fun online() = validateNetwork(app)

    /* Puts a dataset of [size] random bytes on [peerId] and gives its bytes. */
    fun hold(peerId: String, cid: String, size: Int): ByteArray =
        Random(cid.hashCode()).nextBytes(size).also {
            File(network, peerId).apply { mkdirs() }.resolve(cid).writeBytes(it)
        }

    /* Downloads a dataset of [size] bytes held by peer 1 for [ck], and gives its bytes. */
    fun download(ck: String, cid: String, size: Int): ByteArray = hold(peer(1), cid, size).also {
        StorageEngine.fetch(ck, cid, peers(peer(1)))
        assertEquals("done", await(cid).getString("state"))
    }

    /* A cached file written as an earlier process left it, last used [ageMs] ago. */
    fun cache(cid: String, size: Int, ageMs: Long) = File(cacheDir, cid).apply {
        writeBytes(ByteArray(size)); setLastModified(System.currentTimeMillis() - ageMs)
    }

    /* Waits until the job for [cid] meets [until] (by default: is no longer queued or fetching),
     * and gives its JSON. */
    fun await(cid: String, until: (JSONObject) -> Boolean = { it.getString("state") !in setOf("queued", "fetching") }): JSONObject {
        // Polls every 5 ms for up to 10 s, then fails.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            val s = JSONObject(StorageEngine.status(null, cid))
            if (until(s)) return s
            Thread.sleep(5)
        }
        throw AssertionError("$cid: never reached the awaited state")
    }

    /* Waits until the job for [cid] streams into its .part file, past its size and room checks. */
    fun awaitFetching(cid: String) = await(cid) {
        // If the cache folder is missing, listFiles gives null and this fails at once rather than
        // waiting.
        cacheDir.listFiles()!!.any { f -> f.name.startsWith("$cid.") && f.name.endsWith(".part") && f.length() > 0 }
    }

    companion object {
        /* Well-formed cids and peer ids, numbered. */
        fun cid(n: Int) = "z" + n.toString().replace('0', 'o').padStart(44, 'x')
        fun peer(n: Int) = "16Uiu2" + n.toString().replace('0', 'o').padStart(40, 'P')

        fun peers(vararg ids: String, addrs: List<String> = listOf("/dns4/peer.example/tcp/8070")) =
            JSONArray(ids.map { JSONObject().put("peerId", it).put("addrs", JSONArray(addrs)) }).toString()
    }
}
