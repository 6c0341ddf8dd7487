// Stand-in for the ring maker's SDK (com.yucheng.ycbtsdk) and the ring: not the maker's code.
// It scans through Android's own BLE scanner and plays every ring that it has seen advertising:
// each ring's name, calibration and measurement records live here until the next initClient.
// An advertisement carries nothing that tells ring models apart, so the scan's type list filters
// nothing. The scan runs until stopScanBle. Answers and links come up on the main looper.
package com.yucheng.ycbtsdk

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import com.yucheng.ycbtsdk.bean.ScanDeviceBean
import com.yucheng.ycbtsdk.response.BleConnectResponse
import com.yucheng.ycbtsdk.response.BleDataResponse
import com.yucheng.ycbtsdk.response.BleScanResponse

object YCBTClient {
    const val CONNECTED = 10
    const val DISCONNECTED = 0

    /** The health history type that asks for every type. */
    private const val ALL_TYPES = 1289

    /** The code of a data command's answer when no ring is connected. */
    private const val NO_RING = 1

    private class Ring {
        /** Null until the ring is seen advertising. */
        var advertisedName: String? = null
        var givenName: String? = null
        var sbp = 0
        var dbp = 0
        val records = mutableListOf<Pair<Int, Map<String, Any?>>>()
    }

    private lateinit var context: Context
    private lateinit var handler: Handler
    private val rings = mutableMapOf<String, Ring>()
    private val listeners = mutableListOf<BleConnectResponse>()
    private var connectedMac: String? = null
    private var scanCallback: ScanCallback? = null

    fun initClient(context: Context, reconnect: Boolean, debug: Boolean) {
        this.context = context
        handler = Handler(context.mainLooper)
        rings.clear()
        connectedMac = null
    }

    private fun adapter() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    fun startScanBle(response: BleScanResponse, seconds: Int, types: List<String>) {
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val device = result.device
                val name = result.scanRecord?.deviceName ?: device.name
                rings.getOrPut(device.address, ::Ring).advertisedName = name ?: ""
                response.onScanResponse(0, ScanDeviceBean(device, name, result.rssi))
            }
        }
        scanCallback = callback
        adapter()?.bluetoothLeScanner?.startScan(callback)
    }

    fun stopScanBle() {
        scanCallback?.let { adapter()?.bluetoothLeScanner?.stopScan(it) }
        scanCallback = null
    }

    fun registerBleStateChange(listener: BleConnectResponse) {
        listeners += listener
    }

    fun unRegisterBleStateChange(listener: BleConnectResponse) {
        listeners -= listener
    }

    /** False when Bluetooth is off. A ring never seen advertising is out of range: no link comes up. */
    fun connectBleDevice(device: BluetoothDevice, response: BleConnectResponse?): Boolean {
        if (adapter()?.isEnabled != true) return false
        if (rings[device.address]?.advertisedName != null) {
            handler.post {
                connectedMac = device.address
                listeners.toList().forEach { it.onConnectResponse(CONNECTED) }
            }
        }
        return true
    }

    /** Drops the link, a pending connection and every answer not yet delivered. */
    fun disconnectBle() {
        handler.removeCallbacksAndMessages(null)
        connectedMac = null
    }

    fun connectState(): Int = if (connectedMac != null) CONNECTED else DISCONNECTED

    /** The connected ring answers later with code 0 and what [ask] computes from it. */
    private fun answer(response: BleDataResponse, ask: (String, Ring) -> HashMap<String, Any?>?) {
        val mac = connectedMac ?: return response.onDataResponse(NO_RING, 0f, null)
        handler.post { response.onDataResponse(0, 0f, ask(mac, rings.getValue(mac))) }
    }

    fun getDeviceInfo(response: BleDataResponse) =
        answer(response) { mac, ring -> hashMapOf("mac" to mac, "name" to (ring.givenName ?: ring.advertisedName)) }

    fun settingDeviceName(name: String, response: BleDataResponse) =
        answer(response) { _, ring -> ring.givenName = name; null }

    fun appBloodCalibration(sbp: Int, dbp: Int, response: BleDataResponse) =
        answer(response) { _, ring -> ring.sbp = sbp; ring.dbp = dbp; null }

    fun getBloodPressureCalibrationValue(response: BleDataResponse) =
        answer(response) { _, ring -> hashMapOf("sbp" to ring.sbp, "dbp" to ring.dbp) }

    /** `{"data": [records]}` of the type asked, or a null map when the ring holds none. */
    fun healthHistoryData(type: Int, response: BleDataResponse) =
        answer(response) { _, ring ->
            val data = ring.records.filter { type == ALL_TYPES || it.first == type }.map { it.second }
            if (data.isEmpty()) null else hashMapOf("data" to data)
        }

    /** For whoever plays the ring's sensors: the ring with this mac takes a measurement record. */
    fun addRecord(mac: String, type: Int, record: Map<String, Any?>) {
        rings.getOrPut(mac, ::Ring).records += type to record
    }
}
