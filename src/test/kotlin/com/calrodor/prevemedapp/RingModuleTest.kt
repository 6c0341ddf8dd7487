package com.calrodor.prevemedapp

import com.yucheng.ycbtsdk.YCBTClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RingModuleTest {
    @Test
    fun packageCreatesTheModuleThatAnswersThroughPromises() {
        val context = com.facebook.react.bridge.ReactApplicationContext(RuntimeEnvironment.getApplication())
        val modules = RingPackage().createNativeModules(context)
        assertEquals(listOf("RingModule"), modules.map { it.name })
        assertEquals(YCBTClient.DISCONNECTED, call((modules[0] as RingModule)::connectionState).value)
    }
}
