// Stand-in for the ring maker's SDK (com.yucheng.ycbtsdk) and the ring: not the maker's code.
package com.yucheng.ycbtsdk.response

import com.yucheng.ycbtsdk.bean.ScanDeviceBean

interface BleScanResponse {
    fun onScanResponse(code: Int, device: ScanDeviceBean?)
}

/** Told the link state (10 = connected). */
interface BleConnectResponse {
    fun onConnectResponse(code: Int)
}

/** The answer to a data command: code 0 is success, resultMap the ring's data. */
fun interface BleDataResponse {
    fun onDataResponse(code: Int, ratio: Float, resultMap: HashMap<*, *>?)
}
