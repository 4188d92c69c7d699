/*
 * Exercises StorageEngine directly through a StorageFixture: peers are made to hold cids of given
 * sizes, fetch answers JSON for a caller key and cid, and await waits for a cid's final state.
 * Jobs are shared by cid among callers. The tests cover joining and cancelling shared jobs,
 * owner-only status and open, input checks, failure errors, peer and address filtering, queue
 * limits and cache eviction under cacheCap.
 */
package xyz.cyritec.loam.storage

import android.os.ParcelFileDescriptor
import loam.stubs.ShadowStorageNative
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import xyz.cyritec.loam.storage.StorageFixture.Companion.cid
import xyz.cyritec.loam.storage.StorageFixture.Companion.peer
import xyz.cyritec.loam.storage.StorageFixture.Companion.peers

@RunWith(RobolectricTestRunner::class)
class StorageEngineTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var fx: StorageFixture

    @Before
    fun start() { fx = StorageFixture(RuntimeEnvironment.getApplication(), tmp.newFolder("network")) }

    /**
     * Defaults to peer(1) alone and parses the engine's JSON answer.
     */
    private fun fetch(ck: String, cid: String, peersJson: String = peers(peer(1))) =
        JSONObject(StorageEngine.fetch(ck, cid, peersJson))

    @Test
    fun fetchDownloadsIntoTheCacheAndJoinsAnActiveJob() {
        fx.online()
        val data = fx.hold(peer(1), cid(1), 1_000_000)
        // peer(2) is named first but holds nothing; the answer is queued or fetching depending on
        // how soon the worker picks it up.
        assertTrue(fetch("app.a|1", cid(1), peers(peer(2), peer(1))).getString("state") in setOf("queued", "fetching"))
        // A second caller joins with a peer of its own while the worker is still dialling.
        fx.await(cid(1)) { ShadowLog.getLogsForTag(ShadowStorageNative.TAG).isNotEmpty() }
        // Joining an active job answers with its cid, and keys app.a|1 and app.b|1 show up in apps
        // as app.a and app.b.
        assertEquals(cid(1), fetch("app.b|1", cid(1), peers(peer(3))).getString("cid"))
        val apps = JSONObject(StorageEngine.info()).getJSONArray("jobs").getJSONObject(0).getJSONArray("apps")
        assertEquals(setOf("app.a", "app.b"), (0 until apps.length()).map(apps::getString).toSet())

        val done = fx.await(cid(1))
        assertEquals("done", done.getString("state"))
        // bytes equals the held data's size, and the cache file named by the cid holds exactly
        // those bytes.
        assertEquals(data.size.toLong(), done.getLong("bytes"))
        assertArrayEquals(data, fx.cacheDir.resolve(cid(1)).readBytes())
        // Cached now: a new caller is answered at once.
        assertEquals("done", fetch("app.c|1", cid(1)).getString("state"))
    }

    @Test
    fun statusAnswersOwnersOnly() {
        fx.online()
        fx.download("app.a|1", cid(1), 1000)
        // status says done only to a key that fetched the cid; a null key skips the owner check.
        assertEquals("done", JSONObject(StorageEngine.status("app.a|1", cid(1))).getString("state"))
        assertEquals("none", JSONObject(StorageEngine.status("app.b|1", cid(1))).getString("state"))
        assertEquals("done", JSONObject(StorageEngine.status(null, cid(1))).getString("state"))
    }

    @Test
    fun sharedDownloadStopsWhenItsLastCallerLeaves() {
        fx.online()
        fx.hold(peer(1), cid(1), 2_000_000)
        fetch("app.a|1", cid(1)); fetch("app.b|1", cid(1))

        // Cancelling one of two callers answers cancelled for that caller and leaves the job
        // running for the other.
        assertEquals("cancelled", JSONObject(StorageEngine.cancel("app.a|1", cid(1))).getString("state"))
        assertTrue(JSONObject(StorageEngine.status(null, cid(1))).getString("state") in setOf("queued", "fetching"))

        StorageEngine.cancel("app.b|1", cid(1))
        assertEquals("cancelled", fx.await(cid(1)).getString("state"))
        // Once the last caller cancels, nothing is left in the cache under the cid.
        assertFalse(fx.cacheDir.resolve(cid(1)).exists())
    }

    @Test
    fun openGivesOwnersTheCachedBytes() {
        fx.online()
        val data = fx.download("app.a|1", cid(1), 5000)
        val fd = StorageEngine.open("app.a|1", cid(1))!!
        assertArrayEquals(data, ParcelFileDescriptor.AutoCloseInputStream(fd).use { it.readBytes() })
        // A key that never fetched the cid gets null rather than a descriptor.
        assertNull(StorageEngine.open("app.b|1", cid(1)))
    }

    @Test
    fun fetchRefusesBadInput() {
        assertEquals("bad cid", fetch("app.a|1", "Qm-not-a-cid").getString("error"))
        // 16385 characters of peers text are refused as too many peers, not as a parse error.
        assertEquals("too many peers", fetch("app.a|1", cid(1), " ".repeat(16385)).getString("error"))
        // Setting enabled on StorageEngine directly gives the same refusal as turning storage off
        // through the module.
        StorageEngine.enabled = false
        assertEquals("Storage is turned off in Loam", fetch("app.a|1", cid(1)).getString("error"))
    }

    @Test
    fun downloadsFailOfflineNotFoundAndTooLarge() {
        fx.hold(peer(1), cid(1), 3000)
        fetch("app.a|1", cid(1))
        // Before online() the job fails with error offline.
        assertEquals("offline", fx.await(cid(1)).getString("error"))

        fx.online()
        StorageEngine.cacheCap = 2000
        fetch("app.a|1", cid(1))
        // With a 2000-byte cap, the 3000-byte cid fails as too large, the error naming its size.
        assertEquals("too large (3000 bytes)", fx.await(cid(1)).getString("error"))

        // Held only by a peer that the caller did not name.
        fx.hold(peer(2), cid(2), 1000)
        fetch("app.a|1", cid(2))
        assertEquals("not-found", fx.await(cid(2)).getString("error"))
    }

    @Test
    fun peersAreCappedAndSelfAddressesDropped() {
        fx.online()
        val many = (1..9).map { peer(it) }.toTypedArray()
        fx.hold(peer(9), cid(1), 1000)
        val addrs = listOf("/ip4/127.0.0.1/tcp/1", "/ip4/169.254.3.4/tcp/1", "/dns4/peer.example/tcp/1",
            "/ip6/::ffff:127.0.0.1/tcp/1", "/dns4/fifth.example/tcp/1")
        fetch("app.a|1", cid(1), peers(*many, addrs = addrs))
        // The ninth peer, the only one holding the cid, is past the cap.
        assertEquals("not-found", fx.await(cid(1)).getString("error"))
        // Only /dns4/peer.example survives of the five addresses, so each of the eight log lines
        // names just that one.
        assertEquals((1..8).map { "connect ${peer(it)} /dns4/peer.example/tcp/1" },
            ShadowLog.getLogsForTag(ShadowStorageNative.TAG).map { it.msg })

        fetch("app.a|1", cid(2), peers(peer(1), addrs = listOf("/ip4/0.0.0.0/tcp/1", "/dns4/localhost/tcp/1")))
        fx.await(cid(2))
        assertEquals("connect ${peer(1)} ", ShadowLog.getLogsForTag(ShadowStorageNative.TAG).last().msg)
    }

    @Test
    fun activeDownloadsAreLimitedPerAppAndOverall() {
        fx.online()
        fx.hold(peer(1), cid(1), 2_000_000)
        fetch("slow|1", cid(1))
        // cid(1) keeps the worker busy, so every later fetch stays queued.
        fx.awaitFetching(cid(1))
        var n = 2
        for (app in listOf("a", "b", "c")) repeat(8) { assertEquals("queued", fetch("$app|1", cid(n++)).getString("state")) }
        // Each app may queue 8; a, b and c fill 24 between them.
        assertEquals("this app already has 8 downloads queued", fetch("a|1", cid(n)).getString("error"))
        repeat(7) { fetch("d|1", cid(n++)) }
        // With d's 7 there are 31 queued plus the one fetching, so e's fetch is refused by the
        // overall limit.
        assertEquals("too many downloads queued in Loam; try again later", fetch("e|1", cid(n)).getString("error"))

        StorageEngine.enabled = false
        // Turning storage off cancels the fetching job as well.
        assertEquals("cancelled", fx.await(cid(1)).getString("state"))
    }

    @Test
    fun makeRoomEvictsLeastRecentlyUsedButNotTheFileBeingFetched() {
        fx.online()
        fx.hold(peer(1), cid(1), 2_000_000)
        fx.hold(peer(1), cid(2), 300)
        fetch("app.a|1", cid(1))
        fx.awaitFetching(cid(1))
        // The cap is cut to 1000 while cid(1) still holds the worker.
        StorageEngine.cacheCap = 1000
        fetch("app.a|1", cid(2))
        // cid(2) shows up in the cache while its download waits: the oldest file, yet kept.
        fx.cache(cid(2), 300, 3 * 3_600_000L)
        // cid(3) is made two hours old and cid(4) one minute old.
        fx.cache(cid(3), 300, 2 * 3_600_000L)
        fx.cache(cid(4), 300, 60_000L)
        // Cancelling cid(1) lets cid(2) run; cid(3), the oldest file not being fetched, is
        // evicted, while the newer cid(4) stays.
        StorageEngine.cancel(null, cid(1))
        assertEquals("done", fx.await(cid(2)).getString("state"))
        assertFalse(fx.cacheDir.resolve(cid(3)).exists())
        assertTrue(fx.cacheDir.resolve(cid(4)).exists())
    }

    @Test
    fun partsOfTheFetchingJobCountAsUsed() {
        fx.online()
        fx.hold(peer(1), cid(1), 300)
        StorageEngine.cacheCap = 1000
        // Left by an earlier attempt at the same cid, so kept while that cid is fetching.
        fx.cacheDir.apply { mkdirs() }.resolve("${cid(1)}.999.part").writeBytes(ByteArray(800))
        fetch("app.a|1", cid(1))
        assertEquals("cache full", fx.await(cid(1)).getString("error"))
    }
}
