package xyz.cyritec.loam.storage

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * A cid-addressed, size-capped download cache backed by libstorage's
 * blocking native calls. One node is started lazily by the first download
 * and then stays up for the process; init() never starts it.
 *
 * Only a .part file that reached exactly the announced size is renamed
 * into the cache.
 */
object StorageEngine {
    private const val TAG = "LOAMSTORAGE"

    /* Anything larger fails with "too large" instead of filling the cache. */
    const val MAX_FILE = 512L shl 20

    /* Downloads queued or fetching, across all apps. */
    private const val MAX_ACTIVE = 32

    /* Queued or fetching downloads per caller key, so one app cannot fill
     * the global queue. */
    private const val MAX_ACTIVE_PER_APP = 8

    /* Cached files unopened for longer than this are evicted first. */
    internal const val KEEP_UNOPENED_MS = 60L * 60_000

    @Volatile var cacheCap = 1024L shl 20
    private lateinit var app: Context

    /* Side thread for short native calls (cancel, delete) that must never
     * queue behind a download. */
    private val side: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(null, r, "loam-storage-side", 1L shl 20)
    }

    /* Downloads run one at a time on this worker; stall() swaps in a fresh
     * one when a download hangs. */
    @Volatile
    private var worker: ExecutorService = newWorker()

    /* Guards submissions against stall() replacing the worker. */
    private val workerLock = Any()

    private fun newWorker(): ExecutorService =
        Executors.newSingleThreadExecutor { r ->
            Thread(null, r, "loam-storage", 16L shl 20)
        }

    private fun submit(r: Runnable) { synchronized(workerLock) { worker.execute(r) } }

    fun init(ctx: Context) { if (!::app.isInitialized) app = ctx.applicationContext }
    private fun prefs(): SharedPreferences = app.getSharedPreferences("loam-storage", Context.MODE_PRIVATE)
    var enabled: Boolean
        get() = prefs().getBoolean("enabled", true)
        set(v) {
            prefs().edit().putBoolean("enabled", v).apply()
            /* Turning storage off cancels every queued or running download. */
            if (!v) jobs.values.filter {
                it.state == "queued" || it.state == "fetching"
            }.forEach(::cancelJob)
        }

    /* Deletes .part files whose job is not currently fetching. */
    private fun sweepParts() {
        cacheDir().listFiles()?.filter {
            // The cid is the file name up to the first dot, so this matches both cid.serial.part
            // and the job for that cid.
            it.name.endsWith(".part") && jobs[it.name.substringBefore('.')]?.state != "fetching"
        }?.forEach { it.delete() }
    }

    /* Deletes every cached file with its owners list and returns the bytes
     * freed. Done jobs whose file is gone are forgotten as well. */
    fun clearCache(): Long {
        sweepParts()
        var freed = 0L
        cacheDir().listFiles()
            ?.filter { it.isFile && !it.name.endsWith(".part") && !it.name.endsWith(".owners") }
            ?.forEach { freed += it.length(); it.delete(); owners(it.name).delete() }
        // Failed and cancelled jobs stay, so their errors remain visible to status().
        jobs.entries.removeIf { (cid, j) -> j.state == "done" && !cached(cid).isFile }
        return freed
    }

    private fun nodeState(): String = when {
        !enabled -> "off"
        nodeError != null -> "failed"
        // Only fetching jobs mark the node as busy; queued ones leave it at running.
        node != 0L && jobs.values.any { it.state == "fetching" } -> "fetching"
        node != 0L -> "running"
        else -> "idle"
    }

    /* Shape checks for untrusted input. */
    private val CID = Regex("^z[1-9A-HJ-NP-Za-km-z]{40,90}$")
    private val PEER = Regex("^[1-9A-HJ-NP-Za-km-z]{40,80}$")
    private val ADDR = Regex("^/[A-Za-z0-9.:/_-]{3,200}$")

    private fun cacheDir(): File = File(app.filesDir, "loam-storage/cache").apply { mkdirs() }
    private fun nodeDir(): File = File(app.filesDir, "loam-storage/node")
    private fun cached(cid: String) = File(cacheDir(), cid)

    /* Callers that fetched a cid, kept past download completion so that a
     * caller cannot open another caller's download merely by naming its
     * cid. */
    private fun owners(cid: String) = File(cacheDir(), "$cid.owners")
    private fun ownerSet(cid: String): MutableSet<String> = try {
        owners(cid).readLines().filter { it.isNotBlank() }.toMutableSet()
    } catch (_: Throwable) { mutableSetOf() }
    @Synchronized
    private fun addOwners(cid: String, cks: Collection<String>) {
        val s = ownerSet(cid)
        // Rewritten only when a new key was added. The file lives with the cache file and is
        // deleted with it in clearCache() and makeRoom().
        if (s.addAll(cks)) owners(cid).writeText(s.joinToString("\n"))
    }
    /* A caller owns a cid it is waiting for or has fetched before; a null
     * caller key owns everything. */
    private fun owns(ck: String?, cid: String) =
        ck == null || jobs[cid]?.let { ck in it.callers } == true ||
            ck in ownerSet(cid)


    class Job(val cid: String) {
        /* Strictly increasing; part of the .part file name, so a retry
         * never shares a path with an earlier attempt. */
        val serial = serials.incrementAndGet()
        @Volatile var state = "queued"          // queued fetching done failed cancelled
        @Volatile var bytes = 0L; @Volatile var total = 0L
        @Volatile var error: String? = null
        val peers = ArrayList<Pair<String, Array<String>>>()
        val callers: MutableSet<String> = ConcurrentHashMap.newKeySet()
        @Volatile var cancelled = false         // set by cancel or stall
        @Volatile var queued = false            // a worker task exists
        @Volatile var finishedAt = 0L           // eviction order for prune()
        @Volatile var activeAt = 0L             // last download activity
        fun json() = JSONObject().put("cid", cid).put("state", state).put("bytes", bytes)
            .put("total", total).also {
                if (error != null) it.put("error", error)
                if (state == "fetching" && activeAt > 0)
                    it.put("idleMs", System.currentTimeMillis() - activeAt)
            }.toString()
    }
    private val serials = AtomicLong()
    private val jobs = ConcurrentHashMap<String, Job>()

    private fun active(j: Job) = j.state == "queued" || j.state == "fetching"

    /* Keeps only the 64 most recently finished jobs. */
    private fun prune() {
        // Active jobs are never pruned. remove(cid, job) leaves alone an entry that a newer job
        // has replaced in the meantime.
        jobs.values
            .filterNot(::active)
            .sortedBy { it.finishedAt }
            .dropLast(64)
            .forEach { jobs.remove(it.cid, it) }
    }

    /* True on a validated network, and also when the check itself fails. */
    private fun online(): Boolean = try {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        // Without an active network getNetworkCapabilities gives null, which counts as offline.
        caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
    } catch (_: Throwable) { true }

    /* ===== public API ===== */

    fun fetch(callerKey: String, cid: String, peersJson: String): String {
        if (!cid.matches(CID)) return err("bad cid")
        if (!enabled) return err("Storage is turned off in Loam")
        /* Bound hostile input before parsePeers allocates arrays. */
        if (peersJson.length > 16384) return err("too many peers")

        /* Already on disk: done. The caller is recorded as an owner so it
         * may open the file. */
        val f = cached(cid)
        if (f.isFile) {
            addOwners(cid, listOf(callerKey))
            // The file's modified time is its last-use stamp for eviction order in makeRoom().
            f.setLastModified(System.currentTimeMillis())
            return JSONObject().put("cid", cid).put("state", "done")
                .put("bytes", f.length()).put("total", f.length()).toString()
        }

        /* Joining a download that is already active is not new work, so
         * the queue limits only apply when a new job would be created. */
        val replaceable = jobs[cid]?.let(::active) == true
        if (!replaceable) {
            prune()
            val activeJobs = jobs.values.filter(::active)
            if (activeJobs.size >= MAX_ACTIVE)
                return err("too many downloads queued in Loam; try again later")
            // Counts every active job this caller is waiting on, including ones other apps
            // started.
            if (activeJobs.count { callerKey in it.callers } >= MAX_ACTIVE_PER_APP)
                return err("this app already has $MAX_ACTIVE_PER_APP downloads queued")
        }

        /* Atomically reuse the active job for this cid or create a new one. */
        val j = jobs.compute(cid) { _, existing ->
            existing?.takeIf(::active) ?: Job(cid)
        }!!
        // The caller is added after compute(), so a job just made by another thread can briefly
        // have no callers.
        j.callers += callerKey
        parsePeers(peersJson, j)
        /* At most one worker task per job. */
        synchronized(j) {
            // The queued flag is only reset in run()'s finally, so a job gets at most one worker
            // task.
            if (j.state == "queued" && !j.queued) {
                j.queued = true
                submit { run(j) }
            }
        }
        return j.json()
    }

    fun status(ck: String?, cid: String): String {
        if (!cid.matches(CID)) return err("bad cid")
        val none = JSONObject().put("cid", cid).put("state", "none").toString()
        if (!owns(ck, cid)) return none
        /* A done job whose file has since been evicted falls through to the
         * cache check below. */
        jobs[cid]?.let { j -> if (j.state != "done" || cached(cid).isFile) return j.json() }
        /* No job in memory but a file on disk, e.g. from an earlier process. */
        val f = cached(cid)
        return if (f.isFile) JSONObject().put("cid", cid).put("state", "done")
            .put("bytes", f.length()).put("total", f.length()).toString()
        else none
    }
    fun cancel(ck: String?, cid: String): String {
        if (!cid.matches(CID)) return err("bad cid")
        val j = jobs[cid] ?: return status(ck, cid)
        // A null caller key can cancel any job outright, whoever is waiting on it.
        if (ck != null) {
            if (ck !in j.callers) return status(ck, cid)
            j.callers -= ck
            /* The download is shared: it is only stopped once its last
             * caller leaves. */
            if (j.callers.isNotEmpty() || j.state !in arrayOf("queued", "fetching"))
                return JSONObject(j.json()).put("state", "cancelled").toString()
        }
        cancelJob(j)
        return j.json()
    }

    /* A queued job just changes state; a running one is cancelled on the
     * node from the side thread. */
    private fun cancelJob(j: Job) {
        if (j.state != "queued" && j.state != "fetching") return
        j.cancelled = true
        // A queued job whose task is already on the worker sees cancelled at the start of run()
        // and returns at once.
        if (j.state == "queued") { j.state = "cancelled"; return }
        // The state stays fetching until run() returns; cancelled makes fail() and the checks in
        // run() end it as cancelled.
        side.execute { try { if (node != 0L) StorageNative.storageDownloadCancel(node, j.cid) } catch (t: Throwable) { Log.w(TAG, "cancel", t) } }
    }
    fun open(ck: String?, cid: String): ParcelFileDescriptor? {
        if (!cid.matches(CID)) return null
        if (!enabled || !owns(ck, cid)) return null
        val f = cached(cid)
        if (!f.isFile) return null
        /* Mark the file as used for eviction order. */
        f.setLastModified(System.currentTimeMillis())
        // The check and the open are separate steps, so eviction in between can make this throw
        // FileNotFoundException.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /* ===== diagnostics ===== */
    fun info(ck: String? = null): String {
        val files = cacheDir().listFiles()
            ?.filter { it.isFile && !it.name.endsWith(".part") && !it.name.endsWith(".owners") }
            ?: emptyList()
        /* A caller only sees the active jobs it is waiting for. */
        val myJobs = jobs.values.filter(::active)
            .filter { ck == null || ck in it.callers }
        val o = JSONObject()
            .put("enabled", enabled).put("state", nodeState())
            .put("running", node != 0L).put("online", online())
            .put("cacheBytes", files.sumOf { it.length() })
            .put("cacheFiles", files.size).put("cacheCap", cacheCap)
            .put("jobs", JSONArray(myJobs.map { j ->
                /* Without a caller key, list the apps waiting for each job
                 * (the part of the caller key before '|'). */
                JSONObject(j.json()).apply {
                    // Only the part before '|' is shown, not the full caller key.
                    if (ck == null) put("apps", JSONArray(
                        j.callers.map { it.substringBefore('|') }))
                }
            }))
        if (nodeError != null) o.put("nodeError", nodeError)
        return o.toString()
    }

    /* ===== the download chain (worker thread) ===== */

    private fun run(j: Job) {
        val cid = j.cid
        val part = File(cacheDir(), "$cid.${j.serial}.part")
        var progress: Thread? = null
        try {
            // A job cancelled while queued may reach here; it ends without touching the network or
            // the node.
            if (j.cancelled) { j.state = "cancelled"; return }
            if (!online()) { fail(j, "offline"); return }
            j.state = "fetching"
            j.activeAt = System.currentTimeMillis()
            /* Started with the state flip, so time spent queued does not
             * count against the stall window. */
            progress = startProgress(j, part)
            // The node is started on the worker thread, on the first download, and only under the
            // @Synchronized ensureNode.
            val n = ensureNode() ?: run { fail(j, "node: ${nodeError ?: "did not start"}"); return }
            for ((pid, addrs) in synchronized(j.peers) { j.peers.toList() }) {
                if (j.cancelled) break
                try { StorageNative.storageConnect(n, pid, addrs) }
                catch (t: Throwable) { Log.w(TAG, "connect", t) }
            }
            if (j.cancelled) { j.state = "cancelled"; return }

            /* The manifest gives the dataset size, checked against the caps
             * before anything is downloaded. */
            val man = JSONObject(StorageNative.storageDownloadManifest(n, cid))
            if (!man.optBoolean("ok"))
                { fail(j, classify(man.optString("err"))); return }
            // The size is pulled out of the manifest message text; when no datasetSize digits are
            // found the job fails rather than guessing a size.
            val total = Regex("\"datasetSize\"\\s*:\\s*(\\d+)")
                .find(man.optString("msg"))?.groupValues?.get(1)?.toLongOrNull()
                ?: run { fail(j, "size unknown"); return }
            // Both limits hold: MAX_FILE bounds a single file and cacheCap bounds the whole cache,
            // so a file larger than the cache could never be stored.
            if (total > MAX_FILE || total > cacheCap)
                { fail(j, "too large ($total bytes)"); return }
            j.total = total

            /* Space is made before the download starts. */
            if (!makeRoom(total)) { fail(j, "cache full"); return }
            part.delete()

            try {
                /* Fetch the dataset into the node. */
                val fetched = JSONObject(StorageNative.storageFetch(n, cid))
                // A native error after a cancel is reported as cancelled, not as a storage
                // failure.
                if (!fetched.optBoolean("ok") && !j.cancelled) {
                    fail(j, classify(fetched.optString("err")))
                    return
                }
                if (j.cancelled) { j.state = "cancelled"; return }

                /* Then init the download and stream it into the .part file. */
                val inited = JSONObject(StorageNative.storageDownloadInit(n, cid, 64 * 1024L, false))
                if (!inited.optBoolean("ok"))
                    { fail(j, classify(inited.optString("err"))); return }
                val streamed = JSONObject(StorageNative.storageDownloadStream(
                    n, cid, 64 * 1024L, false, part.absolutePath))
                if (j.cancelled) { j.state = "cancelled"; return }
                if (!streamed.optBoolean("ok"))
                    { fail(j, classify(streamed.optString("err"))); return }
            } finally {
                /* The progress poller stops once the transfer is over. */
                progress?.interrupt()
            }

            /* A successful stream may still be short; only the exact full
             * size is moved into the cache. */
            if (part.length() != total)
                { fail(j, "got ${part.length()} of $total bytes"); return }
            val dst = cached(cid)
            // The file only appears under its cid once complete, so open() and status() never see
            // a half-written file.
            if (!part.renameTo(dst))
                { fail(j, "could not store the file"); return }
            dst.setLastModified(System.currentTimeMillis())
            addOwners(cid, j.callers.toList())
            j.bytes = total
            j.state = "done"
        } catch (t: Throwable) {
            fail(j, t.message ?: "storage error")
        } finally {
            progress?.interrupt()
            j.queued = false
            j.finishedAt = System.currentTimeMillis()
            // The finally block covers every early return, so any attempt that did not end as done
            // leaves no .part behind. The serial in the name keeps this from touching a later
            // attempt's file.
            if (j.state != "done") part.delete()
            /* Drop the node's copy of a failed or cancelled download, unless
             * a newer job has taken over the cid. */
            if (jobs[cid] === j && (j.state == "cancelled" || j.state == "failed"))
                side.execute { try { if (node != 0L) StorageNative.storageDelete(node, cid) } catch (_: Throwable) { } }
        }
    }

    private const val STALL_MS = 180_000L  // no-data watchdog; see stall()

    private fun fail(j: Job, why: String) {
        j.error = why; j.state = if (j.cancelled) "cancelled" else "failed"
        Log.i(TAG, "${j.cid.takeLast(10)}: $why")
    }

    /* Maps native error text to "timeout", "not-found" or a short message. */
    private fun classify(e: String) = when {
        e.contains("timeout", true) -> "timeout"
        e.contains("not found", true) || e.contains("no providers", true) -> "not-found"
        else -> e.ifBlank { "storage error" }.take(200)
    }

    private fun err(msg: String) = JSONObject()
        .put("state", "failed").put("error", msg).toString()

    /* Polls the .part once a second for progress. Clamped at `total` so the
     * reported bytes never exceed the announced size. */
    private fun startProgress(j: Job, part: File): Thread =
        Thread {
            var lastBytes = -1L; var tick = 0; var lastDisk = -1L
            try { while (!Thread.currentThread().isInterrupted) {
                val b = part.length()
                // j.total is 0 until the manifest is read, so bytes stay 0 before then.
                j.bytes = minOf(j.total, b)
                // activeAt only moves forward while bytes or the node dir change; a download 180 s
                // without change is handed to stall().
                if (b != lastBytes) { j.activeAt = System.currentTimeMillis(); lastBytes = b }
                /* The .part does not grow while the node is still fetching,
                 * so growth of the node's data dir counts as activity too,
                 * sampled every 5 s. */
                if (tick++ % 5 == 0) {
                    val disk = dirBytes(nodeDir())
                    if (disk != lastDisk) { j.activeAt = System.currentTimeMillis(); lastDisk = disk }
                }
                if (j.state == "fetching" && System.currentTimeMillis() - j.activeAt > STALL_MS) { stall(j); return@Thread }
                Thread.sleep(1000)
            } } catch (_: InterruptedException) {}
        }.apply { isDaemon = true; start() }

    private fun dirBytes(d: File): Long = try {
        var s = 0L; d.walkTopDown().filter { it.isFile }.forEach { s += it.length() }; s
    } catch (_: Throwable) { 0L }

    /* A download without activity for STALL_MS is given up: a failed job
     * replaces it under its cid, the node is asked to cancel it, and the
     * worker is swapped for a fresh one so queued downloads can proceed
     * while the stuck call is still blocked. */
    private fun stall(j: Job) {
        synchronized(workerLock) {
            // Checked under workerLock so only the first poller to see this job still fetching
            // replaces it, and never a job a newer fetch has already taken over.
            if (jobs[j.cid] !== j || j.state != "fetching") return
            Log.w(TAG, "${j.cid.takeLast(10)}: stalled, no data for ${STALL_MS / 1000} s")
            jobs[j.cid] = Job(j.cid).apply {
                state = "failed"
                error = "stalled: no data for ${STALL_MS / 60000} min (network changed?)"
                callers.addAll(j.callers)
                finishedAt = System.currentTimeMillis()
            }
            j.cancelled = true
            side.execute { try { if (node != 0L) StorageNative.storageDownloadCancel(node, j.cid) }
                catch (t: Throwable) { Log.w(TAG, "cancel", t) } }
            val old = worker
            worker = newWorker()
            /* Tasks still queued on the old worker move to the new one. */
            old.shutdownNow().forEach { worker.execute(it) }
        }
    }

    /* ===== node lifecycle ===== */

    @Volatile private var node = 0L
    @Volatile private var nodeError: String? = null

    /* Starts the node once; after a failure it is not retried and
     * nodeError holds the reason. */
    @Synchronized
    private fun ensureNode(): Long? {
        if (node != 0L) return node
        if (nodeError != null) return null
        try {
            StorageNative.load()
            StorageNative.storageSetup()
            /* The node's data dir starts empty on every start. */
            nodeDir().deleteRecursively(); nodeDir().mkdirs()
            val cfg = JSONObject()
                .put("log-level", "WARN").put("data-dir", nodeDir().absolutePath)
                .put("network", "logos.test")
            val ctx = StorageNative.storageNew(cfg.toString())
            // nodeError is never cleared, so after this every later download fails with the same
            // reason until the process restarts.
            if (ctx == 0L) { nodeError = "storage_new failed"; return null }
            val started = JSONObject(StorageNative.storageStart(ctx))
            if (!started.optBoolean("ok")) {
                nodeError = started.optString("err", "start failed")
                // Teardown errors are ignored; the start failure stays the reported reason.
                try { StorageNative.storageStop(ctx); StorageNative.storageClose(ctx); StorageNative.storageDestroy(ctx) }
                catch (_: Throwable) {}
                return null
            }
            node = ctx
            Log.i(TAG, "node started")
            return ctx
        } catch (t: Throwable) {
            nodeError = t.message ?: "node error"; return null
        }
    }

    /* ===== helpers ===== */

    /* Evicts cached files until `incoming` bytes fit under the cap, counting
     * .part files as used. Files of a fetching job are never evicted. */
    private fun makeRoom(incoming: Long): Boolean {
        if (incoming > cacheCap) return false
        // An unreadable cache dir counts as having room.
        val files = cacheDir().listFiles()
            ?.filter { it.isFile && !it.name.endsWith(".part") && !it.name.endsWith(".owners") }
            ?: return true
        sweepParts()
        // .part files of fetching jobs still count as used, because sweepParts() kept them.
        var used = files.sumOf { it.length() } +
            (cacheDir().listFiles()?.filter { it.name.endsWith(".part") }?.sumOf { it.length() } ?: 0L)
        val now = System.currentTimeMillis()
        /* Files unopened for longer than KEEP_UNOPENED_MS go first, then
         * least recently used. */
        val order = compareBy<File>(
            { if (now - it.lastModified() > KEEP_UNOPENED_MS) 0 else 1 },
            { it.lastModified() })
        for (f in files.sortedWith(order)) {
            // Example: cap 1024 MiB, 900 MiB used, 200 MiB incoming; files are removed until used
            // is 824 MiB or less.
            if (used + incoming <= cacheCap) break
            // The cache file's name is the cid, so this skips a file whose cid is being fetched
            // again.
            if (jobs[f.name]?.state == "fetching") continue
            used -= f.length(); f.delete(); owners(f.name).delete()
        }
        return used + incoming <= cacheCap
    }


    /* Peer data comes from untrusted callers, so its shape is checked here
     * rather than trusting storage_connect to cope: at most 8 peers with
     * 4 addresses each. */
    private fun parsePeers(json: String, j: Job) {
        try {
            val a = JSONArray(json)
            // Peers past the eighth and addresses past the fourth are dropped without error.
            for (i in 0 until minOf(a.length(), 8)) {
                val p = a.getJSONObject(i)
                val pid = p.optString("peerId")
                if (!pid.matches(PEER)) continue
                val arr = p.optJSONArray("addrs") ?: JSONArray()
                val addrs = (0 until minOf(arr.length(), 4))
                    .map { arr.optString(it) }
                    .filter { it.matches(ADDR) && !selfAddr(it) }
                synchronized(j.peers) {
                    // The first entry for a peer id wins, even when a later fetch lists other
                    // addresses.
                    if (j.peers.none { it.first == pid })
                        j.peers.add(pid to addrs.toTypedArray())
                }
            }
        } catch (_: Throwable) {}
    }

    /* True for a peer-supplied multiaddr that must not be dialled:
     * unparseable ones, localhost names, loopback, link-local or
     * any-local literals (also IPv4-mapped IPv6), and ip4 entries whose
     * host is not a literal. Hostnames are never resolved. */
    private fun selfAddr(a: String): Boolean {
        fun bad(addr: InetAddress) = addr.isLoopbackAddress ||
            addr.isLinkLocalAddress || addr.isAnyLocalAddress

        val m = Regex("^/(ip4|ip6|dns|dns4|dns6|dnsaddr)/([^/]+)", RegexOption.IGNORE_CASE)
            .find(a) ?: return true
        val host = m.groupValues[2].lowercase().trimEnd('.')
        if (host == "localhost" || host.endsWith(".localhost")
            || host.endsWith(".local")) return true
        // A dns host is not resolved and passes; an ip4 host that is not a dotted literal is
        // rejected.
        if (!host.matches(Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")) && ':' !in host)
            return m.groupValues[1].lowercase() == "ip4"
        /* An address that cannot be parsed is rejected. */
        return runCatching {
            val ip = InetAddress.getByName(host)
            if (bad(ip)) return true
            val b = ip.address
            // For ::ffff:a.b.c.d the last four bytes are checked as IPv4, so mapped loopback is
            // caught too.
            if (b.size == 16 && (0..9).all { b[it].toInt() == 0 } &&
                b[10].toInt() == -1 && b[11].toInt() == -1)
                bad(InetAddress.getByAddress(b.copyOfRange(12, 16)))
            else false
        }.getOrDefault(true)
    }
}
