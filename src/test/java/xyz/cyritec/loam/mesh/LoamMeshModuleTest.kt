/*
 * Tests the mesh module against Robolectric's Bluetooth and ActivityManager shadows: advertising
 * starts and stops through the module's one callback, is refused when Bluetooth is off, and
 * lastCrash picks the newest crash record and cuts its text.
 */
package xyz.cyritec.loam.mesh

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.bluetooth.BluetoothManager
import android.os.Looper
import loam.host.HostContext
import loam.host.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoamMeshModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mesh = LoamMeshPackage().createNativeModules(HostContext(app)).single() as LoamMeshModule
    private val advertiser = app.getSystemService(BluetoothManager::class.java).adapter.bluetoothLeAdvertiser

    @Test
    fun advertisingStartsAndStops() {
        assertTrue(settle { mesh.startAdvertising(it) }.resolved)
        // Idling the main looper lets the advertise callback run and write its log line before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("advertise started"), ShadowLog.getLogsForTag("LOAMMESH").map { it.msg })
        assertEquals(1, shadowOf(advertiser).advertisementRequestCount)

        assertTrue(settle { mesh.stopAdvertising(it) }.resolved)
        // Stopping with the same callback removes the one request, leaving zero.
        assertEquals(0, shadowOf(advertiser).advertisementRequestCount)
    }

    @Test
    fun advertisingRejectsWithBluetoothOff() {
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).apply {
            // With both off the adapter gives no advertiser, so the module rejects before any
            // start.
            setEnabled(false); setBleScanAlwaysAvailable(false)
        }
        val r = settle { mesh.startAdvertising(it) }
        assertFalse(r.resolved)
        assertEquals("no_advertiser", r.code)
    }

    @Test
    fun lastCrashGivesTheCutTextOfTheNewestCrash() {
        // With no exit records the module resolves null.
        assertNull(settle { mesh.lastCrash(it) }.value)

        val am = shadowOf(app.getSystemService(ActivityManager::class.java))
        // Timestamps 1 to 3 order the records; the newest is a user request, not a crash, so it is
        // skipped and the crash at 2 beats the older native crash.
        am.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setTimestamp(1)
            .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setDescription("old " + "x".repeat(300)).build())
        am.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setTimestamp(2)
            .setReason(ApplicationExitInfo.REASON_CRASH).setDescription("new " + "y".repeat(300)).build())
        am.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setTimestamp(3)
            .setReason(ApplicationExitInfo.REASON_USER_REQUESTED).setDescription("not a crash").build())

        // The description is cut to 200 characters: the four of "new " plus 196 y's.
        assertEquals("new " + "y".repeat(196), settle { mesh.lastCrash(it) }.value)
    }
}
