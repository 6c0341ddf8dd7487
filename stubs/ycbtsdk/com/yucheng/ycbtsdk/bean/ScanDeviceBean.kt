// Stand-in for the ring maker's SDK (com.yucheng.ycbtsdk) and the ring: not the maker's code.
package com.yucheng.ycbtsdk.bean

import android.bluetooth.BluetoothDevice

/** One advertisement seen by a scan: the device, its name and its signal strength. */
class ScanDeviceBean(val device: BluetoothDevice, private val name: String?, private val rssi: Int) {
    fun getDeviceMac(): String? = device.address
    fun getDeviceName(): String? = name
    fun getDeviceRssi(): Int = rssi
}
