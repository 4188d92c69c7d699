/*
 * Registers the storage bridge with React Native: each createNativeModules call builds one
 * LoamStorageModule, which initializes the storage engine; no view managers are supplied.
 */
package xyz.cyritec.loam.storage

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class LoamStoragePackage : ReactPackage {
    override fun createViewManagers(rc: ReactApplicationContext) = emptyList<ViewManager<Nothing, *>>()
    override fun createNativeModules(rc: ReactApplicationContext): List<NativeModule> = listOf(LoamStorageModule(rc))
}
