/*
 * Exposes the storage engine to JavaScript as LoamStorage; constructing it initializes the engine.
 * info and clearCache each run on a new thread so the bridge thread is not blocked, while
 * setEnabled sets the engine's shared flag at once.
 */
package xyz.cyritec.loam.storage

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Loam Storage bridge module: cache info, off switch and cache clearing.
 */
class LoamStorageModule(rc: ReactApplicationContext) : ReactContextBaseJavaModule(rc) {
    override fun getName() = "LoamStorage"

    init { StorageEngine.init(rc) }

    @ReactMethod
    fun info(promise: Promise) {
        Thread {
            // Any failure resolves with an empty JSON object instead of rejecting.
            promise.resolve(try { StorageEngine.info(null) } catch (t: Throwable) { "{}" })
        }.start()
    }

    @ReactMethod
    fun setEnabled(on: Boolean, promise: Promise) {
        StorageEngine.enabled = on
        promise.resolve(on)
    }

    @ReactMethod
    fun clearCache(promise: Promise) {
        Thread {
            // The count is sent as a Double because bridge numbers are doubles.
            try { promise.resolve(StorageEngine.clearCache().toDouble()) } catch (t: Throwable) { promise.reject(t) }
        }.start()
    }
}
