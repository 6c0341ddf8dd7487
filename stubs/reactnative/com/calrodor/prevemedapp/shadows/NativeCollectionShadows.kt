// Stand-in for the JNI half of React Native's native maps and arrays, which cannot load on a
// desktop JVM: Robolectric shadows (registered in src/test/resources/robolectric.properties) that
// keep each map's and array's entries in Java, so that the real Arguments, WritableNativeMap,
// WritableNativeArray and PromiseImpl run in tests. Numbers are kept as Double, as JNI hands them.
package com.calrodor.prevemedapp.shadows

import com.facebook.react.bridge.NativeArray
import com.facebook.react.bridge.NativeMap
import com.facebook.react.bridge.ReactBridge
import com.facebook.react.bridge.ReadableNativeArray
import com.facebook.react.bridge.ReadableNativeMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

private fun typeOf(value: Any?): ReadableType = when (value) {
    null -> ReadableType.Null
    is Boolean -> ReadableType.Boolean
    is Number -> ReadableType.Number
    is String -> ReadableType.String
    is ReadableNativeMap -> ReadableType.Map
    else -> ReadableType.Array
}

@Implements(ReactBridge::class, isInAndroidSdk = false)
class ShadowReactBridge {
    /**
     * React Native's ReactBridge.staticInit loads its JNI library; this one loads nothing, so
     * native methods that get no shadow in this file have no implementation under test.
     */
    companion object {
        /** No native library to load. */
        @JvmStatic
        @Implementation
        fun staticInit() {}
    }
}

@Implements(NativeMap::class, isInAndroidSdk = false)
open class ShadowNativeMap {
    val entries = LinkedHashMap<String, Any?>()

    @Implementation
    override fun toString() = entries.toString()
}

@Implements(ReadableNativeMap::class, isInAndroidSdk = false)
open class ShadowReadableNativeMap : ShadowNativeMap() {
    @Implementation
    fun importKeys(): Array<String> = entries.keys.toTypedArray()

    @Implementation
    fun importValues(): Array<Any?> = entries.values.toTypedArray()

    @Implementation
    fun importTypes(): Array<ReadableType> = entries.values.map(::typeOf).toTypedArray()
}

@Implements(WritableNativeMap::class, isInAndroidSdk = false)
class ShadowWritableNativeMap : ShadowReadableNativeMap() {
    @Implementation
    fun putBoolean(key: String, value: Boolean) { entries[key] = value }

    @Implementation
    fun putDouble(key: String, value: Double) { entries[key] = value }

    @Implementation
    fun putInt(key: String, value: Int) { entries[key] = value.toDouble() }

    @Implementation
    fun putNull(key: String) { entries[key] = null }

    @Implementation
    fun putString(key: String, value: String?) { entries[key] = value }

    @Implementation
    fun putNativeMap(key: String, value: ReadableNativeMap?) { entries[key] = value }

    @Implementation
    fun putNativeArray(key: String, value: ReadableNativeArray?) { entries[key] = value }
}

@Implements(NativeArray::class, isInAndroidSdk = false)
open class ShadowNativeArray {
    val items = ArrayList<Any?>()

    @Implementation
    override fun toString() = items.toString()
}

@Implements(ReadableNativeArray::class, isInAndroidSdk = false)
open class ShadowReadableNativeArray : ShadowNativeArray() {
    @Implementation
    fun importArray(): Array<Any?> = items.toTypedArray()

    @Implementation
    fun importTypeArray(): Array<ReadableType> = items.map(::typeOf).toTypedArray()
}

@Implements(WritableNativeArray::class, isInAndroidSdk = false)
class ShadowWritableNativeArray : ShadowReadableNativeArray() {
    @Implementation
    fun pushNull() { items += null }

    @Implementation
    fun pushBoolean(value: Boolean) { items += value }

    @Implementation
    fun pushDouble(value: Double) { items += value }

    @Implementation
    fun pushInt(value: Int) { items += value.toDouble() }

    @Implementation
    fun pushString(value: String?) { items += value }

    @Implementation
    fun pushNativeArray(value: ReadableNativeArray?) { items += value }

    @Implementation
    fun pushNativeMap(value: ReadableNativeMap?) { items += value }
}
