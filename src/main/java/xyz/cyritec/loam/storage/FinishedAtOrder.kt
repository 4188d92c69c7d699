package xyz.cyritec.loam.storage

// Orders jobs by their finish time.
class FinishedAtOrder<T> : Comparator<T> {
    /**
     * compareValues puts a null finish time before any non-null one.
     */
    override fun compare(o1: T, o2: T): Int =
        compareValues((o1 as StorageEngine.Job).finishedAt, (o2 as StorageEngine.Job).finishedAt)
}
