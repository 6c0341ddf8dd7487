/*
 * Runs RingModule through one scripted session and prints each call beside its answer. It first
 * files heart and other records on the ring through YCBTClient.addRecord. It then scans while
 * radio() advertises, connects, reads and changes settings, syncs, disconnects and links again by
 * mac. Every show() starts the call, fires its during hook, then runs the main looper for the
 * given milliseconds, so replies posted there print instead of "pending". The calls share one
 * module and one YCBTClient, so their order matters: the ring commands only succeed after the
 * connect.
 */
package com.calrodor.prevemedapp

import com.facebook.react.bridge.Promise
import com.yucheng.ycbtsdk.YCBTClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Does the host's part: takes RingModule from the package and calls it as JavaScript would, one
 * line a call. Robolectric plays the phone; this plays the radio and the ring's sensors.
 */
@RunWith(RobolectricTestRunner::class)
class RingExample {
    private val ring = "C4:7C:8D:6A:10:01"
    private val otherRing = "C4:7C:8D:6A:10:02"

    /** Two rings and a beacon advertising. */
    private fun radio() {
        advertise(ring, "R11-Ana", -58)
        advertise(otherRing, "R11-Luis", -71)
        // Only the beacon carries a manufacturer entry (company id to bytes), which advertise
        // packs as an 0xFF record for rawScan to report in hex.
        advertise("F0:0D:00:00:00:09", "Beacon", -84, 0x004C to byteArrayOf(0x02, 0x15, -0x80))
    }

    /**
     * Prints Answer's text: the resolved value, "rejected code: message", or "pending" when
     * nothing came within millis of looper time.
     */
    private fun show(text: String, millis: Long = 100, during: () -> Unit = {}, method: (Promise) -> Unit) =
        println("$text -> ${answer(millis, during, method)}")

    @Test
    fun run() {
        val module = startRingModule()
        // Records are filed by mac and type before any link; syncHealthData("heart") later answers
        // with the two type 1286 ones.
        YCBTClient.addRecord(ring, 1286, mapOf("time" to "2026-12-15 07:00", "heartValue" to 64))
        YCBTClient.addRecord(ring, 1286, mapOf("time" to "2026-12-15 07:05", "heartValue" to 71))
        YCBTClient.addRecord(ring, 1284, mapOf("start" to "2026-12-14 23:40", "end" to "2026-12-15 06:55"))

        show("isIgnoringBatteryOptimizations()") { module.isIgnoringBatteryOptimizations(it) }
        // A scan of n seconds answers 300 ms after n·1000, as RingModuleTest times it, so 2 s
        // needs 2300 ms; radio runs after the call, while the scan listens.
        show("rawScan(2)", 2300, ::radio) { module.rawScan(2.0, it) }
        show("scanDevices(2)", 2300, ::radio) { module.scanDevices(2.0, it) }
        show("connect(\"$ring\")") { module.connect(ring, it) }
        show("connectionState()") { module.connectionState(it) }
        show("getDeviceInfo()") { module.getDeviceInfo(it) }
        show("setRingName(\"Ana's ring\")") { module.setRingName("Ana's ring", it) }
        show("getDeviceInfo()") { module.getDeviceInfo(it) }
        show("supportsBloodPressureCalibration()") { module.supportsBloodPressureCalibration(it) }
        show("calibrateBloodPressure(120, 80)") { module.calibrateBloodPressure(120, 80, it) }
        show("getBloodPressureCalibration()") { module.getBloodPressureCalibration(it) }
        show("syncHealthData(\"heart\")") { module.syncHealthData("heart", it) }
        // No sport records exist, so the answer is an empty list that only comes after five
        // seconds.
        show("syncHealthData(\"sport\")", 5100) { module.syncHealthData("sport", it) }
        // Thirteen characters, one over the twelve setRingName accepts, so this call is rejected
        // with NAME_TOO_LONG.
        show("setRingName(\"Ana's ring 02\")") { module.setRingName("Ana's ring 02", it) }
        show("disconnect()") { module.disconnect(it) }
        show("connectByMac(\"$ring\")") { module.connectByMac(ring, it) }
        show("connectionState()") { module.connectionState(it) }
        show("requestIgnoreBatteryOptimizations()") { module.requestIgnoreBatteryOptimizations(it) }
    }
}
