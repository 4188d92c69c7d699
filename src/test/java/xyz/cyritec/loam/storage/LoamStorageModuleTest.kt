/*
 * Checks the storage module's bridge calls against StorageEngine, with a StorageFixture over a
 * fresh temporary network folder that is set online before each test builds the module. info
 * reports node state, cache totals and jobs; setEnabled stores the switch and cancels work;
 * clearCache frees the cache and reports the bytes.
 */
package xyz.cyritec.loam.storage

import loam.host.HostContext
import loam.host.settle
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import xyz.cyritec.loam.storage.StorageFixture.Companion.cid
import xyz.cyritec.loam.storage.StorageFixture.Companion.peer
import xyz.cyritec.loam.storage.StorageFixture.Companion.peers

@RunWith(RobolectricTestRunner::class)
class LoamStorageModuleTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var fx: StorageFixture
    private lateinit var storage: LoamStorageModule

    @Before
    fun start() {
        fx = StorageFixture(app, tmp.newFolder("network")).apply { online() }
        storage = LoamStoragePackage().createNativeModules(HostContext(app)).single() as LoamStorageModule
    }

    @Test
    fun infoReportsNodeCacheAndJobs() {
        // Before any download the node is idle and not running.
        val before = JSONObject(settle { storage.info(it) }.value as String)
        assertEquals("idle", before.getString("state"))
        assertFalse(before.getBoolean("running"))

        // A finished download starts the node, so info shows it running with one 4000-byte file
        // and no jobs left.
        fx.download("app.a|1", cid(1), 4000)
        val after = JSONObject(settle { storage.info(it) }.value as String)
        assertTrue(after.getBoolean("enabled"))
        assertEquals("running", after.getString("state"))
        assertTrue(after.getBoolean("running"))
        assertTrue(after.getBoolean("online"))
        assertEquals(4000, after.getLong("cacheBytes"))
        assertEquals(1, after.getInt("cacheFiles"))
        // The cap here is 1024 shl 20, that is 1,073,741,824 bytes.
        assertEquals(1024L shl 20, after.getLong("cacheCap"))
        assertEquals(0, after.getJSONArray("jobs").length())
        assertFalse(after.has("nodeError"))
    }

    @Test
    fun turningStorageOffCancelsDownloadsAndRefusesFetches() {
        // cid(1) is 2,000,000 bytes so it is still fetching when storage goes off; cid(2) is asked
        // for meanwhile.
        fx.hold(peer(1), cid(1), 2_000_000)
        StorageEngine.fetch("app.a|1", cid(1), peers(peer(1)))
        fx.awaitFetching(cid(1))
        StorageEngine.fetch("app.a|1", cid(2), peers(peer(1)))

        // setEnabled resolves with the new setting and writes it to the loam-storage preferences.
        assertEquals(false, settle { storage.setEnabled(false, it) }.value)
        assertFalse(app.getSharedPreferences("loam-storage", 0).getBoolean("enabled", true))
        assertEquals("cancelled", fx.await(cid(1)).getString("state"))
        assertEquals("cancelled", fx.await(cid(2)).getString("state"))
        assertEquals("off", JSONObject(StorageEngine.info()).getString("state"))
        // While off, fetch refuses at once with this error instead of queueing.
        assertEquals("Storage is turned off in Loam",
            JSONObject(StorageEngine.fetch("app.a|1", cid(3), "[]")).getString("error"))

        assertEquals(true, settle { storage.setEnabled(true, it) }.value)
    }

    @Test
    fun clearCacheDeletesFilesAndOwnersAndGivesTheBytesFreed() {
        fx.download("app.a|1", cid(1), 3000)
        fx.download("app.a|1", cid(2), 500)
        // 3000 plus 500 bytes freed, resolved as a Double.
        assertEquals(3500.0, settle { storage.clearCache(it) }.value)
        assertEquals(emptyList<String>(), fx.cacheDir.list()!!.toList())
        // Clearing also drops owners, so status answers none, not done.
        assertEquals("none", JSONObject(StorageEngine.status("app.a|1", cid(1))).getString("state"))
    }
}
