/*
 * Gives React Native one new RingModule for each context it builds modules for, and no view
 * managers.
 */
package com.calrodor.prevemedapp

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** The package that the app lists, so that React Native creates [RingModule]. */
class RingPackage : ReactPackage {
    /**
     * A new module on every call; startRingModule takes it with single(), so the list must hold
     * exactly one.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(RingModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
