package xyz.cyritec.loam.mesh

// Cuts a crash text down to its first 200 characters: a 500-character crash text yields its first
// 200 characters.
internal object CrashTextCut : (String) -> CharSequence {
    /**
     * take(200) returns the whole string when it is shorter than 200 characters.
     */
    override fun invoke(it: String) = it.take(200)
}
