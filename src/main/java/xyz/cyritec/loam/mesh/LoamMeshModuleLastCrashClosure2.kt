package xyz.cyritec.loam.mesh

/**
 * Same 200-character cut: a 500-character crash text yields its first 200 characters.
 */
internal object LoamMeshModuleLastCrashClosure2 : (String) -> CharSequence {
    override fun invoke(it: String) = it.take(200)
}
