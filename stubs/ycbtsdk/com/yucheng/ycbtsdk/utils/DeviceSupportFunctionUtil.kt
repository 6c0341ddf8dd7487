// Stand-in for the ring maker's SDK (com.yucheng.ycbtsdk) and the ring: not the maker's code.
package com.yucheng.ycbtsdk.utils

import com.yucheng.ycbtsdk.YCBTClient

object DeviceSupportFunctionUtil {
    /** Every ring of this stand-in can be calibrated, so this is true while one is connected. */
    fun isHasBloodPressureCalibration(): Boolean = YCBTClient.connectState() == YCBTClient.CONNECTED
}
