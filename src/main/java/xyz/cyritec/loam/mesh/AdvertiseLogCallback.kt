/*
 * Logs whether a Bluetooth LE advertising start succeeded or failed, with the error code on
 * failure, and changes no other state.
 */
package xyz.cyritec.loam.mesh

import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings
import android.util.Log

class AdvertiseLogCallback internal constructor() : AdvertiseCallback() {
    override fun onStartSuccess(settingsInEffect: AdvertiseSettings) { Log.i("LOAMMESH", "advertise started") }
    override fun onStartFailure(errorCode: Int) { Log.e("LOAMMESH", "advertise FAILED err=$errorCode") }
}
