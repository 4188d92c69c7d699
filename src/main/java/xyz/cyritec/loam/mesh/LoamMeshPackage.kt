/*
 * Registers the mesh bridge with React Native: each createNativeModules call builds one new
 * LoamMeshModule for the given context, and no view managers are supplied.
 */
package xyz.cyritec.loam.mesh

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class LoamMeshPackage : ReactPackage {
    override fun createViewManagers(ctx: ReactApplicationContext) = emptyList<ViewManager<Nothing, *>>()

    override fun createNativeModules(ctx: ReactApplicationContext) = listOf<NativeModule>(
        LoamMeshModule(ctx)
    )
}
