package xyz.cyritec.loam.mesh

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Loam Mesh bridge module: BLE advertising and the app's last recorded crash.
 */
class LoamMeshModule(private val rc: ReactApplicationContext) : ReactContextBaseJavaModule(rc) {
    override fun getName() = "LoamMesh"

    /* One callback for start and stop, so stop ends the advertising that start began. */
    private val advCallback = AdvertiseLogCallback()

    /* Hands the default adapter's advertiser to [use] and resolves; rejects when there is none
     * (no adapter, or Bluetooth off) or the advertising permission is missing. */
    private fun withAdvertiser(promise: Promise, use: (BluetoothLeAdvertiser) -> Unit) {
        // A missing service or adapter gives null here. bluetoothLeAdvertiser is null when
        // Bluetooth is off, which the tests rely on.
        val adv = rc.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeAdvertiser
            ?: return promise.reject("no_advertiser", "Bluetooth LE advertising is unavailable")
        try {
            // Resolving means only that the call was made; a start failure arrives later through
            // advCallback and is only logged.
            use(adv)
            promise.resolve(null)
        } catch (e: SecurityException) {
            // Only SecurityException is turned into a rejection; any other exception propagates
            // out of the method.
            promise.reject("permission", e.message, e)
        }
    }

    /* The callback logs whether the start succeeded. */
    @ReactMethod
    fun startAdvertising(promise: Promise) = withAdvertiser(promise) {
        it.startAdvertising(AdvertiseSettings.Builder().build(), AdvertiseData.Builder().build(), advCallback)
    }

    @ReactMethod
    fun stopAdvertising(promise: Promise) = withAdvertiser(promise) { it.stopAdvertising(advCallback) }

    /* The most recent crash Android recorded for this app, cut to 200 characters; null if none. */
    @ReactMethod
    fun lastCrash(promise: Promise) {
        // A null package with pid 0 and max 0 asks for all of this app's recorded exits, newest
        // first, so firstOrNull picks the latest crash.
        val exits = rc.getSystemService(ActivityManager::class.java)
            .getHistoricalProcessExitReasons(null, 0, 0)
        val crash = exits.firstOrNull {
            it.reason == ApplicationExitInfo.REASON_CRASH || it.reason == ApplicationExitInfo.REASON_CRASH_NATIVE
        }
        // CrashTextCut yields a CharSequence, hence toString. A crash with a null description also
        // resolves null.
        promise.resolve(crash?.description?.let(CrashTextCut)?.toString())
    }
}
