package xyz.cyritec.loam.storage

// Starts a new job for the CID when there is none yet or the existing one has
// finished, failed or been cancelled; otherwise the running job is kept.
internal class ReuseActiveJob(private val cid: String) : (String, StorageEngine.Job?) -> StorageEngine.Job {
    /**
     * The key argument is unused; the new job takes its CID from the constructor. A returned
     * existing job leaves the entry as it was.
     */
    override fun invoke(key: String, job: StorageEngine.Job?): StorageEngine.Job =
        if (job == null || job.state == "failed" || job.state == "cancelled" || job.state == "done") {
            // A finished job is replaced by a new one, so its old state does not carry over.
            StorageEngine.Job(cid)
        } else {
            // A queued or fetching job is returned as is, so a second caller joins the same
            // download.
            job
        }
}
