package com.calrodor.prevemedapp

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.yucheng.ycbtsdk.YCBTClient
import com.yucheng.ycbtsdk.bean.ScanDeviceBean
import com.yucheng.ycbtsdk.response.BleConnectResponse
import com.yucheng.ycbtsdk.response.BleScanResponse
import com.yucheng.ycbtsdk.utils.DeviceSupportFunctionUtil

/**
 * Capa delgada entre JS y la SDK nativa de Yucheng (clase YCBTClient).
 */
class RingModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "RingModule"

    // Las llamadas a la SDK nativa se hacen en el hilo principal.
    private val mainHandler = Handler(Looper.getMainLooper())

    private fun runOnMain(block: () -> Unit) {
        // Running inline when already on the main thread keeps calls in order. From other threads
        // the block is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    // Dispositivos encontrados en el escaneo actual: mac -> objeto nativo de la SDK.
    private val foundDevices = mutableMapOf<String, ScanDeviceBean>()

    // Inicializa la SDK al construir el módulo, en el hilo principal.
    init {
        runOnMain { YCBTClient.initClient(reactContext.applicationContext, true, true) }
    }

    // Escanea anillos Yucheng durante `seconds` segundos (entre 1 y 60) y devuelve
    // mac, nombre y rssi de cada uno.
    @ReactMethod
    fun scanDevices(seconds: Double, promise: Promise) {
        // La lista de identificadores filtra por tipo de modelo, no por mac.
        val durationSeconds = seconds.toInt().coerceIn(1, 60)
        val targeted = listOf("1078", "7810")
        runOnMain {
            // The map is cleared before the new scan. connect only accepts macs seen in the latest
            // scanDevices, and a connect issued during a scan can miss devices found by the previous
            // one.
            foundDevices.clear()
            YCBTClient.startScanBle(
                object : BleScanResponse {
                    override fun onScanResponse(code: Int, device: ScanDeviceBean?) {
                        // Results without a mac are dropped. A repeated mac overwrites the entry,
                        // so each ring appears once, with its latest data.
                        val mac = device?.getDeviceMac() ?: return
                        foundDevices[mac] = device
                    }
                },
                durationSeconds,
                targeted,
            )
            mainHandler.postDelayed({
                YCBTClient.stopScanBle()
                val arr = Arguments.createArray()
                for (d in foundDevices.values) {
                    val map = Arguments.createMap()
                    map.putString("mac", d.getDeviceMac())
                    map.putString("name", d.getDeviceName() ?: "")
                    map.putInt("rssi", d.getDeviceRssi())
                    arr.pushMap(map)
                }
                promise.resolve(arr)
            }, (durationSeconds * 1000L) + 300L)
        }
    }

    // Escaneo crudo: todos los dispositivos cercanos SIN filtro de la SDK, con el
    // manufacturer-data raw en hex.
    @ReactMethod
    fun rawScan(seconds: Double, promise: Promise) {
        val durationSeconds = seconds.toInt().coerceIn(1, 60)
        val btManager = reactApplicationContext
            .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val scanner = btManager.adapter?.bluetoothLeScanner
            ?: return promise.reject("NO_BLUETOOTH", "Bluetooth no disponible")
        val found = mutableMapOf<String, RawScanEntry>()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                val device = result?.device ?: return
                val record = result.scanRecord
                val mfrParts = StringBuilder()
                val mfrData = record?.manufacturerSpecificData
                if (mfrData != null) {
                    for (i in 0 until mfrData.size()) {
                        val companyId = mfrData.keyAt(i)
                        val data = mfrData.valueAt(i) ?: ByteArray(0)
                        // Each entry is the company id, a colon and the data bytes. Company 0x0102
                        // with bytes 0x0A, 0xFF gives "0102:0AFF". Entries are space-separated,
                        // and the trailing space is trimmed.
                        mfrParts.append(String.format("%04X", companyId)).append(":")
                        // Negative bytes still print as two unsigned hex digits, so -1 becomes
                        // "FF".
                        for (b in data) mfrParts.append(String.format("%02X", b))
                        mfrParts.append(" ")
                    }
                }
                // Keying by address keeps only the latest advertisement per device. The name from
                // the scan record wins over the device's cached name.
                found[device.address] = RawScanEntry(
                    name = record?.deviceName ?: device.name ?: "",
                    rssi = result.rssi,
                    manufacturerHex = mfrParts.toString().trim(),
                )
            }
        }
        runOnMain {
            // SCAN_MODE_LOW_LATENCY sin filtros: máxima captura
            scanner.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback)
            mainHandler.postDelayed({
                scanner.stopScan(callback)
                val arr = Arguments.createArray()
                for ((mac, entry) in found) {
                    val map = Arguments.createMap()
                    map.putString("mac", mac)
                    map.putString("name", entry.name)
                    map.putInt("rssi", entry.rssi)
                    map.putString("manufacturerHex", entry.manufacturerHex)
                    arr.pushMap(map)
                }
                promise.resolve(arr)
            }, (durationSeconds * 1000L) + 300L)
        }
    }

    /**
     * This holds per-device results for rawScan until they are converted into JS maps.
     */
    private data class RawScanEntry(val name: String, val rssi: Int, val manufacturerHex: String)

    /**
     * These are all the promises waiting on the current attempt. They are touched only on the main
     * thread.
     */
    private val connectWaiters = mutableListOf<Promise>()

    // Estas variables coalescen: con una conexión ya en vuelo a la misma mac no se
    // abre una segunda, solo se suma el nuevo promise a la lista.
    private var connectInFlight = false
    private var connectAddress: String? = null

    // UI: la mac ya debe estar en foundDevices (no se puede conectar a un anillo
    // que no fue encontrado en el escaneo).
    @ReactMethod
    fun connect(mac: String, promise: Promise) {
        // Only devices stored by the most recent scanDevices can be connected here.
        val device = foundDevices[mac]?.device
            ?: return promise.reject(
                "UNKNOWN_DEVICE",
                "Escaneá de nuevo antes de conectar (dispositivo no encontrado: $mac)",
            )
        connectToDevice(device, promise)
    }

    // Reconexión silenciosa: reconecta por mac directamente, sin requerir escaneo
    // previo.
    @ReactMethod
    fun connectByMac(mac: String, promise: Promise) {
        val btManager =
            reactApplicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val device =
            try {
                // getRemoteDevice throws for a malformed address. A missing adapter also ends in
                // INVALID_MAC.
                btManager.adapter?.getRemoteDevice(mac)
            } catch (e: IllegalArgumentException) {
                null
            } ?: return promise.reject("INVALID_MAC", "Dirección MAC inválida: $mac")
        runOnMain {
            // Si la SDK ya reporta un anillo conectado (independientemente de si
            // es el que se pidió), se resuelve sin pasar por connectToDevice, que
            // reinicia la conexión con disconnectBle().
            val alreadyConnected = YCBTClient.connectState() == 10
            if (alreadyConnected) {
                val resultMap = Arguments.createMap()
                resultMap.putInt("code", 10)
                resultMap.putBoolean("connected", true)
                resultMap.putBoolean("reused", true)
                promise.resolve(resultMap)
                return@runOnMain
            }
            connectToDevice(device, promise)
        }
    }

    // Consolida todos los promises en espera con la misma operación de cierre.
    private fun settleConnect(block: (Promise) -> Unit) {
        // The list is copied and the state is reset before any waiter is settled. A connect
        // triggered from a waiter therefore starts clean, and the loop never walks a list that is
        // being modified.
        val waiters = connectWaiters.toList()
        connectWaiters.clear()
        connectInFlight = false
        connectAddress = null
        for (w in waiters) block(w)
    }

    /**
     * Guard de concurrencia:
     * - Si ya hay una conexión en vuelo a la misma mac: se suma el nuevo promise
     *   a la lista, no se abre una segunda conexión.
     * - Si ya hay una a otra mac: se rechazan los promises de la anterior y se
     *   inicia la nueva.
     * - Si no hay ninguna: se inicia la conexión.
     * Las operaciones corren en el hilo principal.
     */
    private fun connectToDevice(device: BluetoothDevice, promise: Promise) {
        runOnMain {
            // Only connectToDevice sets connectAddress, and settleConnect clears it, so it is
            // non-null exactly while connectInFlight is true.
            if (connectInFlight && connectAddress == device.address) {
                connectWaiters.add(promise)
                return@runOnMain
            }

            if (connectInFlight) {
                // The superseded attempt's listener and timeout stay scheduled, but they become
                // stale once connectAttempt is incremented below.
                settleConnect { it.reject("CONNECT_SUPERSEDED", "Se pidió conectar a otro dispositivo") }
            }

            connectWaiters.add(promise)
            connectInFlight = true
            connectAddress = device.address
            // The increment happens before startConnect, so any earlier attempt still holding a
            // listener or timeout no longer matches connectAttempt.
            startConnect(device, ++connectAttempt)
        }
    }

    // Contador de intentos: si el anillo tarda y el usuario reintenta, un timeout
    // tardío del intento anterior no debe cerrar la conexión en vuelo.
    private var connectAttempt = 0

    /**
     * Inicio crudo de la conexión GATT + detección de éxito + timeout de seguridad.
     * Debe ejecutarse en el hilo principal.
     */
    private fun startConnect(device: BluetoothDevice, attempt: Int) {
        // Success, a synchronous failure and the timeout can all fire for one attempt. This flag
        // lets only the first one take effect.
        var settled = false
        var listener: BleConnectResponse? = null

        fun finish(block: () -> Unit) {
            if (settled) return
            settled = true
            listener?.let { YCBTClient.unRegisterBleStateChange(it) }
            // The listener is unregistered even for a stale attempt, but waiters are settled only
            // if no newer attempt has started. For example, attempt 1 times out while attempt 2 is
            // in flight: connectAttempt is 2, so attempt 1 only cleans up and leaves attempt 2's
            // waiters alone.
            if (attempt == connectAttempt) block()
        }

        // Limpia cualquier conexión colgada antes de conectar.
        YCBTClient.disconnectBle()

        listener = object : BleConnectResponse {
            override fun onConnectResponse(code: Int) {
                if (code == 10) {
                    finish {
                        settleConnect { waiter ->
                            val resultMap = Arguments.createMap()
                            resultMap.putInt("code", code)
                            resultMap.putBoolean("connected", true)
                            waiter.resolve(resultMap)
                        }
                    }
                }
                // Otros códigos intermedios o de fallo no resuelven: se espera la
                // llamada posterior o el timeout de seguridad.
            }
        }
        YCBTClient.registerBleStateChange(listener)

        // A synchronous false rejects immediately, and the method returns before the timeout is
        // scheduled.
        if (!YCBTClient.connectBleDevice(device, null)) {
            finish {
                settleConnect { it.reject("CONNECT_FAILED", "No se pudo iniciar la conexión") }
            }
            return
        }

        // Timeout de seguridad: si la SDK nunca responde ni falla, liberar la cola.
        mainHandler.postDelayed({
            finish {
                settleConnect { it.reject("CONNECT_FAILED", "No se pudo conectar (tiempo agotado)") }
            }
        }, 45_000)
    }

    // Cancela una conexión en vuelo (si la hay) y desconecta el anillo.
    @ReactMethod
    fun disconnect(promise: Promise) {
        runOnMain {
            if (connectInFlight) {
                // Bumping the counter makes the pending listener and timeout of the cancelled
                // attempt stale, so a later code 10 cannot resolve or reject anything.
                ++connectAttempt
                settleConnect { it.reject("CONNECT_CANCELLED", "La conexión se canceló") }
            }
            YCBTClient.disconnectBle()
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun connectionState(promise: Promise) {
        runOnMain {
            // This resolves with the raw SDK state number.
            promise.resolve(YCBTClient.connectState())
        }
    }

    @ReactMethod
    fun isIgnoringBatteryOptimizations(promise: Promise) {
        val ctx = reactApplicationContext
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        promise.resolve(pm.isIgnoringBatteryOptimizations(ctx.packageName))
    }

    @ReactMethod
    fun requestIgnoreBatteryOptimizations(promise: Promise) {
        try {
            val ctx = reactApplicationContext
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:${ctx.packageName}")
                // The activity is started from the application context rather than an activity,
                // which requires NEW_TASK.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(intent)
            promise.resolve(null)
        } catch (e: Exception) {
            // Any exception from startActivity, such as no activity handling the intent, becomes
            // this rejection.
            promise.reject("BATTERY_OPT_REQUEST_FAILED", e.message)
        }
    }

    // ---- Comandos (sync, calibración, nombre del anillo) -----------------------
    // Cada uno llama a YCBTClient en el hilo principal y lo resuelve con la
    // respuesta de datos; el promise se resuelve una sola vez (finish).

    @ReactMethod
    fun getDeviceInfo(promise: Promise) {
        var settled = false
        fun finish(block: () -> Unit) {
            if (settled) return
            settled = true
            block()
        }
        runOnMain {
            YCBTClient.getDeviceInfo { code, _, resultMap ->
                finish {
                    if (code == 0 && resultMap != null) {
                        promise.resolve(Arguments.makeNativeMap(resultMap as Map<String, Any?>))
                    } else {
                        promise.reject("DEVICE_INFO_FAILED", "code=$code")
                    }
                }
            }
            mainHandler.postDelayed({
                finish { promise.reject("DEVICE_INFO_TIMEOUT", "El anillo no respondió a tiempo") }
            }, 15_000)
        }
    }

    @ReactMethod
    fun supportsBloodPressureCalibration(promise: Promise) {
        runOnMain {
            promise.resolve(DeviceSupportFunctionUtil.isHasBloodPressureCalibration())
        }
    }

    @ReactMethod
    fun calibrateBloodPressure(sbp: Int, dbp: Int, promise: Promise) {
        var settled = false
        fun finish(block: () -> Unit) {
            if (settled) return
            settled = true
            block()
        }
        runOnMain {
            YCBTClient.appBloodCalibration(sbp, dbp) { code, _, _ ->
                finish {
                    if (code == 0) promise.resolve(null)
                    else promise.reject("CALIBRATION_FAILED", "code=$code")
                }
            }
            mainHandler.postDelayed({
                finish { promise.reject("CALIBRATION_TIMEOUT", "El anillo no respondió a tiempo") }
            }, 15_000)
        }
    }

    @ReactMethod
    fun getBloodPressureCalibration(promise: Promise) {
        var settled = false
        fun finish(block: () -> Unit) {
            if (settled) return
            settled = true
            block()
        }
        runOnMain {
            YCBTClient.getBloodPressureCalibrationValue { code, _, resultMap ->
                finish {
                    if (code == 0 && resultMap != null) {
                        promise.resolve(Arguments.makeNativeMap(resultMap as Map<String, Any?>))
                    } else {
                        promise.reject("CALIBRATION_READ_FAILED", "code=$code")
                    }
                }
            }
            mainHandler.postDelayed({
                finish { promise.reject("CALIBRATION_READ_TIMEOUT", "El anillo no respondió a tiempo") }
            }, 15_000)
        }
    }

    @ReactMethod
    fun setRingName(name: String, promise: Promise) {
        // Máximo 12 bytes ASCII: validar antes de enviarlo al anillo.
        val byteLen = name.toByteArray(Charsets.US_ASCII).size
        // Characters that can't be encoded in ASCII are each replaced, so the check counts
        // characters. A 12-character name passes, and a 13-character name is rejected.
        if (byteLen > 12) {
            return promise.reject("NAME_TOO_LONG", "El nombre supera los 12 bytes: $name")
        }

        var settled = false
        fun finish(block: () -> Unit) {
            if (settled) return
            settled = true
            block()
        }
        runOnMain {
            YCBTClient.settingDeviceName(name) { code, _, _ ->
                finish {
                    if (code == 0) promise.resolve(null)
                    else promise.reject("SET_NAME_FAILED", "code=$code")
                }
            }
            mainHandler.postDelayed({
                finish { promise.reject("SET_NAME_TIMEOUT", "El anillo no respondió a tiempo") }
            }, 15_000)
        }
    }

    // ---- Extracción de mediciones (Sync Screen) -------------------------------

    @ReactMethod
    fun syncHealthData(typeName: String, promise: Promise) {
        // Unknown type names are rejected before the SDK is called.
        val readType = when (typeName) {
            "sleep" -> 1284
            "heart" -> 1286
            "blood" -> 1288
            "sport" -> 1282
            "all" -> 1289
            else -> return promise.reject("BAD_TYPE", "Tipo de dato desconocido: $typeName")
        }

        var settled = false
        fun finish(block: () -> Unit) {
            if (settled) return
            settled = true
            block()
        }
        runOnMain {
            YCBTClient.healthHistoryData(readType) { code, _, resultMap ->
                if (code == 0 && resultMap == null) {
                    // Éxito sin datos: se resuelve con una lista vacía tras 5 s, salvo
                    // que antes llegue otra respuesta que cierre el promise.
                    mainHandler.postDelayed({
                        finish {
                            val resultMapEmpty = Arguments.createMap()
                            resultMapEmpty.putArray("data", Arguments.createArray())
                            promise.resolve(resultMapEmpty)
                        }
                    }, 5_000)
                    return@healthHistoryData
                }
                finish {
                    if (code == 0 && resultMap != null) {
                        promise.resolve(Arguments.makeNativeMap(resultMap as Map<String, Any?>))
                    } else {
                        promise.reject("SYNC_FAILED", "code=$code")
                    }
                }
            }
            // This overall limit is much longer than the 15 s used for the other commands.
            mainHandler.postDelayed({
                finish { promise.reject("SYNC_TIMEOUT", "El anillo no respondió a tiempo") }
            }, 90_000)
        }
    }
}
