/*
 * Checks RingModule's promise answers against YCBTClient and the Robolectric radio from Host.kt.
 * It covers scan timing and merging, connect with its supersede and cancel rules, the battery
 * optimisation calls, and ring commands with and without a link, including their timeouts. Each
 * test gets a module from startRingModule; scanRings and connectRing add a scan and a link when a
 * test needs them. Most replies arrive only after the main looper is idled. Answers are compared
 * as strings, so numbers coming from the bridge show as doubles such as 10.0.
 */
package com.calrodor.prevemedapp

import android.os.PowerManager
import android.provider.Settings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.yucheng.ycbtsdk.YCBTClient
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter

@RunWith(RobolectricTestRunner::class)
class RingModuleTest {
    private val ring = "C4:7C:8D:6A:10:01"
    private val otherRing = "C4:7C:8D:6A:10:02"
    private val unseen = "C4:7C:8D:6A:10:09"
    /**
     * What a successful connect resolves with; code 10 is YCBTClient.CONNECTED, printed as a
     * double.
     */
    private val linked = "{code=10.0, connected=true}"
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var module: RingModule

    @Before
    fun start() {
        module = startRingModule()
    }

    /**
     * Advertises right after the scan starts, while its callback is registered, then idles 1300
     * ms, when a 1 s scan answers.
     */
    private fun scanRings() {
        call { module.scanDevices(1.0, it) }
        advertise(ring, "R1", -60)
        advertise(otherRing, "R2", -70)
        idle(1300)
    }

    /**
     * connect only knows macs from the last scan, so a scan comes first; the 10 ms let the link
     * posted on the main looper come up.
     */
    private fun connectRing() {
        scanRings()
        call { module.connect(ring, it) }
        idle(10)
    }

    @Test
    fun packageCreatesTheModuleThatAnswersThroughPromises() {
        val modules = RingPackage().createNativeModules(ReactApplicationContext(app))
        assertEquals(listOf("RingModule"), modules.map { it.name })
        assertEquals(YCBTClient.DISCONNECTED, call((modules[0] as RingModule)::connectionState).value)
    }

    @Test
    fun scanDevicesReportsEachRingOnceWithItsLatestData() {
        val scan = call { module.scanDevices(1.0, it) }
        advertise(ring, "R1", -60)
        advertise(otherRing, "R2", -70)
        // The same ring again: the scan keeps one entry per mac, in first-seen order, holding the
        // newest name and rssi.
        advertise(ring, "R1b", -50)
        idle(1300)
        assertEquals("[{mac=$ring, name=R1b, rssi=-50.0}, {mac=$otherRing, name=R2, rssi=-70.0}]", "$scan")
    }

    @Test
    fun scansLastOneToSixtySeconds() {
        // Both scan methods clamp their length to 1–60 s and answer 300 ms after it: 0 answers at
        // 1300 ms, 100 at 60300 ms.
        for (scan in listOf<(Double, Promise) -> Unit>(module::scanDevices, module::rawScan)) {
            val short = call { scan(0.0, it) }
            val long = call { scan(100.0, it) }
            idle(1299)
            assertEquals("pending", "$short")
            idle(1)
            assertEquals("[]", "$short")
            idle(58_999)
            assertEquals("pending", "$long")
            idle(1)
            assertEquals("[]", "$long")
        }
    }

    @Test
    fun rawScanGivesEveryDeviceWithItsManufacturerDataInHex() {
        val scan = call { module.rawScan(1.0, it) }
        // Entries come out in ascending company id, whatever order they were advertised in, each
        // as four hex digits, a colon and the bytes in hex.
        advertise(unseen, "Tag", -80, 0x0102 to byteArrayOf(0x0A, -1), 0x004C to byteArrayOf(-0x80))
        idle(1300)
        assertEquals("[{mac=$unseen, name=Tag, rssi=-80.0, manufacturerHex=004C:80 0102:0AFF}]", "$scan")
    }

    @Test
    fun rawScanNeedsBluetooth() {
        // With no Bluetooth supported, rawScan rejects at once, without idling.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertEquals("NO_BLUETOOTH", call { module.rawScan(1.0, it) }.code)
    }

    @Test
    fun connectLinksARingFromTheLastScan() {
        scanRings()
        assertEquals(linked, "${answer { module.connect(ring, it) }}")
    }

    @Test
    fun connectByMacLinksWithoutConnectAndReusesALiveLink() {
        scanRings()
        assertEquals(linked, "${answer { module.connectByMac(ring, it) }}")
        // While a link is up, connectByMac for another mac resolves with reused=true rather than
        // linking that mac.
        assertEquals("{code=10.0, connected=true, reused=true}", "${answer { module.connectByMac(otherRing, it) }}")
    }

    @Test
    fun connectCallsForOneMacShareAnAttemptAndAnotherMacSupersedesIt() {
        // Before any scan connect does not know the mac and rejects at once.
        assertEquals("UNKNOWN_DEVICE", call { module.connect(ring, it) }.code)
        scanRings()
        val first = call { module.connect(ring, it) }
        // A second connect for the same mac joins the first attempt: both promises resolve from
        // the one link.
        val same = answer { module.connect(ring, it) }
        assertEquals("[$linked, $linked]", "${listOf(first, same)}")
        // This attempt for otherRing is still pending when the connect for ring replaces it, so it
        // rejects with CONNECT_SUPERSEDED.
        val superseded = call { module.connect(otherRing, it) }
        val newer = answer { module.connect(ring, it) }
        assertEquals("CONNECT_SUPERSEDED", superseded.code)
        assertEquals(linked, "$newer")
    }

    @Test
    fun connectFailsAfter45SecondsWithBluetoothOffOrForABadMac() {
        // Neither mac has advertised, so no link ever comes. The newer call supersedes the older
        // after 10 s, then fails exactly 45 s after its own start (44999 + 1 ms).
        val stale = answer(10_000) { module.connectByMac(unseen, it) }
        val newer = answer(44_999) { module.connectByMac(otherRing, it) }
        assertEquals("CONNECT_SUPERSEDED", stale.code)
        assertEquals("pending", "$newer")
        idle(1)
        assertEquals("CONNECT_FAILED", newer.code)
        // A string that is not a mac is refused at once.
        assertEquals("INVALID_MAC", call { module.connectByMac("not a mac", it) }.code)
        // With Bluetooth off, YCBTClient's connect returns false and the promise rejects at once
        // rather than after 45 s.
        shadowOf(bluetoothAdapter()).setEnabled(false)
        assertEquals("CONNECT_FAILED", call { module.connectByMac(ring, it) }.code)
    }

    @Test
    fun disconnectDropsTheLinkAndCancelsAConnectInFlight() {
        connectRing()
        assertEquals("null", "${call(module::disconnect)}")
        assertEquals(YCBTClient.DISCONNECTED, call(module::connectionState).value)
        // No idle, so this link is still only posted; disconnect clears it, and the waiting
        // promise rejects with CONNECT_CANCELLED.
        val waiting = call { module.connect(ring, it) }
        call(module::disconnect)
        assertEquals("CONNECT_CANCELLED", waiting.code)
    }

    @Test
    fun connectionStateIsConnectedAfterConnect() {
        connectRing()
        assertEquals(YCBTClient.CONNECTED, call(module::connectionState).value)
    }

    @Test
    fun isIgnoringBatteryOptimizationsAsksPowerManager() {
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(true, call(module::isIgnoringBatteryOptimizations).value)
    }

    @Test
    fun requestIgnoreBatteryOptimizationsOpensTheSettingsRequestForThisPackage() {
        // Resolves with null once the settings activity starts; its data is this package's uri.
        assertEquals("null", "${call(module::requestIgnoreBatteryOptimizations)}")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.action)
        assertEquals("package:${app.packageName}", intent.dataString)
        // checkActivities(true) makes Robolectric throw for an intent no activity handles, so the
        // same request now rejects with BATTERY_OPT_REQUEST_FAILED.
        shadowOf(app).checkActivities(true)
        assertEquals("BATTERY_OPT_REQUEST_FAILED", call(module::requestIgnoreBatteryOptimizations).code)
    }

    @Test
    fun getDeviceInfoGivesTheRingsInfo() {
        connectRing()
        // No name was given yet, so the name is the one advertised in the scan.
        assertEquals("{name=R1, mac=$ring}", "${answer(method = module::getDeviceInfo)}")
    }

    @Test
    fun bloodPressureCalibrationIsSupportedWhileARingIsConnected() {
        assertEquals(false, call(module::supportsBloodPressureCalibration).value)
        connectRing()
        assertEquals(true, call(module::supportsBloodPressureCalibration).value)
    }

    @Test
    fun calibrateBloodPressureStoresWhatGetBloodPressureCalibrationReads() {
        connectRing()
        assertEquals("null", "${answer { module.calibrateBloodPressure(120, 80, it) }}")
        assertEquals("{sbp=120.0, dbp=80.0}", "${answer(method = module::getBloodPressureCalibration)}")
    }

    @Test
    fun setRingNameRenamesTheRingWithTwelveCharactersAtMost() {
        connectRing()
        // "Twelve chars" is exactly twelve characters and "Thirteen char" one more.
        assertEquals("null", "${answer { module.setRingName("Twelve chars", it) }}")
        assertEquals("NAME_TOO_LONG", answer { module.setRingName("Thirteen char", it) }.code)
        // The rejected rename changed nothing: the ring keeps the twelve-character name.
        assertEquals("{name=Twelve chars, mac=$ring}", "${answer(method = module::getDeviceInfo)}")
    }

    @Test
    fun syncHealthDataGivesTheRecordsOfTheAskedType() {
        // Records are filed before the link; "all" answers with every type, in the order they were
        // added.
        YCBTClient.addRecord(ring, 1286, mapOf("heartValue" to 64))
        YCBTClient.addRecord(ring, 1284, mapOf("deepSleep" to 90))
        connectRing()
        assertEquals("{data=[{heartValue=64.0}]}", "${answer { module.syncHealthData("heart", it) }}")
        assertEquals("{data=[{heartValue=64.0}, {deepSleep=90.0}]}", "${answer { module.syncHealthData("all", it) }}")
    }

    @Test
    fun syncHealthDataAnswersAnEmptyListAfterFiveSecondsAndRefusesUnknownTypes() {
        connectRing()
        // The ring holds no sport records, so the answer is an empty list, and only after the 5 s
        // wait.
        val sport = answer(4999) { module.syncHealthData("sport", it) }
        assertEquals("pending", "$sport")
        idle(1)
        assertEquals("{data=[]}", "$sport")
        // An unknown type name rejects at once.
        assertEquals("BAD_TYPE", call { module.syncHealthData("steps", it) }.code)
    }

    @Test
    fun commandsFailWithoutARing() {
        // With no ring linked, every command rejects at once, each with its own code, in the order
        // of the calls.
        val answers = listOf(
            call(module::getDeviceInfo),
            call { module.calibrateBloodPressure(120, 80, it) },
            call(module::getBloodPressureCalibration),
            call { module.setRingName("R1", it) },
            call { module.syncHealthData("all", it) },
        )
        val codes = listOf("DEVICE_INFO_FAILED", "CALIBRATION_FAILED", "CALIBRATION_READ_FAILED", "SET_NAME_FAILED", "SYNC_FAILED")
        assertEquals(codes, answers.map { it.code })
    }

    @Test
    fun commandsTimeOutWhenTheLinkDropsBeforeTheAnswer() {
        // disconnect drops the replies already posted, so nothing answers: the four commands time
        // out at 15 s and the sync at 90 s (74999 + 1 ms after that).
        connectRing()
        val answers = listOf(
            call(module::getDeviceInfo),
            call { module.calibrateBloodPressure(120, 80, it) },
            call(module::getBloodPressureCalibration),
            call { module.setRingName("R1", it) },
        )
        val sync = call { module.syncHealthData("all", it) }
        call(module::disconnect)
        idle(14_999)
        assertEquals("[pending, pending, pending, pending]", "$answers")
        idle(1)
        assertEquals(listOf("DEVICE_INFO_TIMEOUT", "CALIBRATION_TIMEOUT", "CALIBRATION_READ_TIMEOUT", "SET_NAME_TIMEOUT"), answers.map { it.code })
        idle(74_999)
        assertEquals("pending", "$sync")
        idle(1)
        assertEquals("SYNC_TIMEOUT", sync.code)
    }
}
