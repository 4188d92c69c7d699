/*
 * Gives React Native the messaging bridge: each createNativeModules call builds a new
 * LogosMessagingModule on the context it is handed.
 */
package com.zalrador

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers only LogosMessagingModule; the view manager list is always empty.
 */
class LogosMessagingPackage : ReactPackage {
    override fun createViewManagers(rc: ReactApplicationContext) = emptyList<ViewManager<Nothing, *>>()
    /**
     * A fresh module on each call, so each context gets its own instance.
     */
    override fun createNativeModules(rc: ReactApplicationContext): List<NativeModule> = listOf(LogosMessagingModule(rc))
}
