/*
 * Lets tests drive RingModule as React Native and a phone would. startRingModule enables
 * Robolectric's Bluetooth adapter and builds the module through RingPackage. call wraps a module
 * method in a PromiseImpl whose resolve and reject fill an Answer, and answer and idle advance the
 * main looper so that replies posted there land. advertise builds raw advertisement bytes and
 * hands them only to LE scan callbacks registered at that moment, so a scan must already be
 * running to see them.
 */
package com.calrodor.prevemedapp

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The host's part, as React Native plays it, and the radio's, for the tests and the example.

/** What a call answered through React Native's PromiseImpl. */
class Answer {
    var done = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun toString() = if (!done) "pending" else if (code != null) "rejected $code: $message" else "$value"
}

fun call(method: (Promise) -> Unit): Answer = Answer().also { answer ->
    method(PromiseImpl({ answer.done = true; answer.value = it[0] }) {
        val error = it[0] as ReadableMap
        answer.done = true
        answer.code = error.getString("code")
        answer.message = error.getString("message")
    })
}

/** Calls [method], does what happens [during] the call, then runs the main looper for [millis] ms. */
fun answer(millis: Long = 10, during: () -> Unit = {}, method: (Promise) -> Unit) =
    call(method).also { during(); idle(millis) }

fun bluetoothAdapter() = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter

/** Turns Bluetooth on and takes the module from the package, as React Native does. */
fun startRingModule(): RingModule {
    shadowOf(bluetoothAdapter()).setEnabled(true)
    val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    return RingPackage().createNativeModules(context).single() as RingModule
}

/** Runs what the main looper has due in the next [millis] ms. */
fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Hands an advertisement (name and manufacturer entries: company id to bytes) to every running scan. */
fun advertise(mac: String, name: String, rssi: Int, vararg manufacturer: Pair<Int, ByteArray>) {
    val bytes = ByteArrayOutputStream()
    // The length byte counts the type byte plus the name: "R1" gives 3, then 0x09, then its two
    // bytes.
    bytes.write(name.length + 1)
    bytes.write(0x09)
    bytes.write(name.toByteArray())
    for ((company, data) in manufacturer) {
        // The length covers type 0xFF and the two-byte company id, written low byte first: 0x0102
        // with two data bytes writes 5, FF, 02, 01 and the data.
        bytes.write(data.size + 3)
        bytes.write(0xFF)
        bytes.write(company and 0xFF)
        bytes.write(company shr 8)
        bytes.write(data)
    }
    val adapter = bluetoothAdapter()
    val result = ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(bytes.toByteArray()), rssi, 0L)
    // The callbacks are copied with toList first, so a callback that stops its scan does not
    // change the list being walked.
    shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList().forEach { it.onScanResult(1, result) }
}
