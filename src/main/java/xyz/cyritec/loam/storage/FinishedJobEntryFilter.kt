package xyz.cyritec.loam.storage

// Matches entries whose job is done, failed or cancelled.
internal object FinishedJobEntryFilter : (MutableMap.MutableEntry<String, StorageEngine.Job>) -> Boolean {
    /**
     * States are matched as exact strings; any other state, such as a running job, yields false.
     */
    override fun invoke(it: MutableMap.MutableEntry<String, StorageEngine.Job>): Boolean =
        it.value.state == "done" || it.value.state == "failed" || it.value.state == "cancelled"
}
