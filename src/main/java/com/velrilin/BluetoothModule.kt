/*
 * Bridges a React Native app to a BLE manager that handles two shoe devices (LEFT and RIGHT), plus
 * a background BluetoothService and a persistent settings store. JS calls the @ReactMethod
 * functions. Those functions validate a device type string, check or take BLEManager's work lock,
 * and answer through a Promise. BLEManager reports back through the BluetoothCallback overrides,
 * which turn each event into a React Native device event. Some results are also wrapped as
 * WebViewMessage events so a WebView layer gets a uniform type/action/data envelope. Measure and
 * collect runs hold BLEManager's work lock until finishWork is called. The shown code calls it on
 * failure or from finishWebViewWork.
 */
package com.velrilin

import android.content.Intent
import android.os.Build
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.velrilin.ble.BLEManager
import com.velrilin.ble.DeviceStatus
import com.velrilin.ble.DeviceType
import org.json.JSONObject

/**
 * Implements BluetoothCallback so the shared BLEManager can push status, data, voltage, alarm and
 * API results into this module, which forwards them to JS.
 */
class BluetoothModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), BluetoothCallback {

    private val TAG = "BluetoothModule"
    /**
     * Shared manager instance. This module is passed as its callback here and again through
     * setMainCallback in init.
     */
    private val bleManager: BLEManager = BLEManager.getInstance(reactContext, this)
    /**
     * Persists the access token, the two MAC addresses and the feature toggles read by the
     * settings methods.
     */
    private val storageManager = StorageManager.getInstance(reactContext)

    init {
        // BLEManager에 콜백 설정
        bleManager.setMainCallback(this)
        Log.d(TAG, "BluetoothModule 초기화 완료 - 메인 콜백 설정됨")
    }

    override fun getName(): String {
        return "BluetoothModule"
    }

    private fun sendEvent(eventName: String, params: WritableMap) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    /**
     * Flattens a JSON envelope into a WritableMap and emits it as WebViewMessage. Only top-level
     * String, Int, Double and Boolean values inside data are copied. Nested objects, arrays, Long
     * values and JSON nulls are silently dropped. For example,
     * {reason:"AUTO_MEASUREMENT_IN_PROGRESS", currentType:"AUTO"} comes through intact. A missing
     * type or action becomes an empty string via optString.
     */
    private fun sendToWebView(jsonData: JSONObject) {
        val params = Arguments.createMap().apply {
            putString("type", jsonData.optString("type"))
            putString("action", jsonData.optString("action"))

            val dataObj = jsonData.optJSONObject("data")
            if (dataObj != null) {
                val dataMap = Arguments.createMap()
                dataObj.keys().forEach { key ->
                    when (val value = dataObj.get(key)) {
                        is String -> dataMap.putString(key, value)
                        is Int -> dataMap.putInt(key, value)
                        is Double -> dataMap.putDouble(key, value)
                        is Boolean -> dataMap.putBoolean(key, value)
                    }
                }
                putMap("data", dataMap)
            }
        }
        sendEvent("WebViewMessage", params)
    }

    // ===== 로그인 & 설정 =====

    @ReactMethod
    fun saveToken(accessToken: String) {
        // Never rejects or throws to JS. Storage and logging errors are caught and only written to
        // Logcat, and only the token length is logged, never its content.
        try {
            Log.d(TAG, "토큰 저장 요청 수신 - 길이: ${accessToken.length}자")
            storageManager.saveAccessToken(accessToken)
            Log.d(TAG, "토큰 저장 완료")
            val logManager = LogManager.getInstance(reactApplicationContext)
            logManager.logServiceEvent("액세스 토큰 저장 완료", "길이: ${accessToken.length}자")
        } catch (e: Exception) {
            Log.e(TAG, "토큰 저장 실패: ${e.message}")
        }
    }

    // ===== BLE 연결 =====

    @ReactMethod
    fun connectShoes(leftMac: String, rightMac: String, promise: Promise) {
        // The MAC addresses are stored before the connection attempt, so they persist even if
        // connecting fails. The promise resolves only when BLEManager invokes the callback. The
        // background service starts only when the callback reports success and both sides
        // individually report connected; one connected side still resolves true but starts no
        // service.
        try {
            storageManager.saveMacAddresses(leftMac, rightMac)

            bleManager.connectShoes(leftMac, rightMac) { success ->
                if (success && bleManager.isLeftConnected() && bleManager.isRightConnected()) {
                    Log.d(TAG, "양쪽 신발 연결 완료 - 백그라운드 서비스 시작")
                    startBluetoothService()
                }
                promise.resolve(success)
            }
        } catch (e: Exception) {
            promise.reject("ERROR", "신발 연결 중 오류: ${e.message}")
        }
    }

    // ===== 즉시 응답 작업 =====

    @ReactMethod
    fun refresh(deviceTypeStr: String, promise: Promise) {
        // Deliberately skips the work lock, so a refresh can run while a manual measure or collect
        // holds it, and no finishWork is needed afterwards. An unknown device string makes valueOf
        // throw, which becomes an ERROR rejection.
        try {
            val deviceType = DeviceType.valueOf(deviceTypeStr)
            // 새로고침은 BLEManager의 startWebViewWork를 사용하지 않음
            val success = bleManager.refresh(deviceType)
            promise.resolve(success)
        } catch (e: Exception) {
            promise.reject("ERROR", "새로고침 중 오류: ${e.message}")
        }
    }

    /**
     * Order matters here: the auto-measurement check comes first, then the lock is taken, then the
     * device string is parsed. An invalid string therefore throws after the lock is held, and the
     * catch releases it. On success the lock stays held until finishWork is called, for example
     * through finishWebViewWork. Unlike collect, a blocked call also notifies the WebView with
     * MEASURE_BLOCKED before rejecting with BLOCKED.
     */
    @ReactMethod
    fun measure(deviceTypeStr: String, time: Int, isStandard: Boolean, promise: Promise) {
        try {
            // 자동 측정 진행 중인지 확인
            if (bleManager.isAutoMeasuring()) {
                Log.w(TAG, "자동 측정 진행 중 - 수동 측정 차단")
                // UI 알림 메시지 전송
                val jsonData = JSONObject().apply {
                    put("type", "BLE")
                    put("action", "MEASURE_BLOCKED")
                    put("data", JSONObject().apply {
                        put("reason", "AUTO_MEASUREMENT_IN_PROGRESS")
                        put("currentType", "AUTO")
                    })
                }
                sendToWebView(jsonData)
                promise.reject("BLOCKED", "자동 측정이 진행 중입니다. 잠시 후 다시 시도해주세요.")
                return
            }

            if (bleManager.startWebViewWork("measure")) {
                val deviceType = DeviceType.valueOf(deviceTypeStr)
                val success = bleManager.measure(deviceType, time, isStandard)
                if (!success) {
                    bleManager.finishWork()  // 실패 시 상태 해제
                }
                promise.resolve(success)
            } else {
                promise.reject("BUSY", "현재 다른 작업이 진행 중입니다. 잠시 후 다시 시도해주세요.")
            }
        } catch (e: Exception) {
            bleManager.finishWork()  // 예외 시 상태 해제
            promise.reject("ERROR", "측정 중 오류: ${e.message}")
        }
    }

    /**
     * Same lock protocol as measure: take the lock, parse, run, and release only on false or an
     * exception. Both the auto-collection case and the lock-held case reject with code BUSY and
     * send no WebView message, so JS cannot tell them apart by code alone.
     */
    @ReactMethod
    fun collect(deviceTypeStr: String, promise: Promise) {
        try {
            // 자동 수집 진행 중인지 확인
            if (bleManager.isAutoMeasuring()) {
                Log.w(TAG, "자동 수집 진행 중 - 수동 수집 차단")
                promise.reject("BUSY", "자동 수집이 진행 중입니다. 잠시 후 다시 시도해주세요.")
                return
            }

            if (bleManager.startWebViewWork("collect")) {
                val deviceType = DeviceType.valueOf(deviceTypeStr)
                val success = bleManager.collect(deviceType)
                if (!success) {
                    bleManager.finishWork()  // 실패 시 상태 해제
                }
                promise.resolve(success)
            } else {
                promise.reject("BUSY", "다른 작업이 진행 중입니다.")
            }
        } catch (e: Exception) {
            bleManager.finishWork()  // 예외 시 상태 해제
            promise.reject("ERROR", "수집 중 오류: ${e.message}")
        }
    }

    /**
     * Whichever side is named, both stored MAC addresses are cleared and the background service is
     * stopped. This happens even when bleManager.disconnect returns false; the promise then
     * resolves with that false.
     */
    @ReactMethod
    fun disconnect(deviceTypeStr: String, promise: Promise) {
        try {
            val deviceType = DeviceType.valueOf(deviceTypeStr)
            val success = bleManager.disconnect(deviceType)

            // 연결해제 시 백그라운드 서비스 중지
            Log.d(TAG, "$deviceTypeStr 신발 연결 해제 - MAC 주소 삭제 및 서비스 중지")
            storageManager.clearMacAddresses()  // MAC 주소 삭제
            stopBluetoothService()

            promise.resolve(success)
        } catch (e: Exception) {
            promise.reject("ERROR", "연결 해제 중 오류: ${e.message}")
        }
    }

    // ===== Service 시작/중지 =====

    @ReactMethod
    fun startBluetoothService() {
        // On Android O and later, startForegroundService is used. The started service must then
        // promote itself with startForeground within the platform's time limit. Errors are only
        // logged, so callers such as connectShoes get no signal if the start fails.
        try {
            val intent = Intent(reactApplicationContext, BluetoothService::class.java)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                reactApplicationContext.startForegroundService(intent)
            } else {
                reactApplicationContext.startService(intent)
            }

        } catch (e: Exception) {
            Log.e(TAG, "서비스 시작 오류: ${e.message}")
        }
    }

    /**
     * Stopping an intent for a service that is not running is harmless. Any exception is only
     * logged.
     */
    @ReactMethod
    fun stopBluetoothService() {
        try {
            val intent = Intent(reactApplicationContext, BluetoothService::class.java)
            reactApplicationContext.stopService(intent)

        } catch (e: Exception) {
            Log.e(TAG, "서비스 중지 오류: ${e.message}")
        }
    }

    // ===== 테스트 및 디버깅 =====

    @ReactMethod
    fun testTokenSave(promise: Promise) {
        // Goes through saveToken, which catches and logs its own storage errors, so this promise
        // resolves in that case.
        try {
            val testToken = "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9.test.token.for.velrilin.app"
            saveToken(testToken)
            promise.resolve("테스트 토큰 저장 완료")
        } catch (e: Exception) {
            promise.reject("ERROR", "테스트 토큰 저장 실패: ${e.message}")
        }
    }

    /**
     * Writes the flag only to storage. Unlike the auto-collection and location-tracking toggles,
     * no service intent and no WebView message are sent.
     */
    @ReactMethod
    fun setLocationAlertEnabled(enabled: Boolean, promise: Promise) {
        try {
            storageManager.setLocationAlertEnabled(enabled)
            Log.d(TAG, "위치 알림 설정: $enabled")
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERROR", "설정 변경 실패: ${e.message}")
        }
    }

    /**
     * Returns the stored flag as read from the storage manager.
     */
    @ReactMethod
    fun getLocationAlertEnabled(promise: Promise) {
        try {
            val enabled = storageManager.isLocationAlertEnabled()
            promise.resolve(enabled)
        } catch (e: Exception) {
            promise.reject("ERROR", "설정 조회 실패: ${e.message}")
        }
    }

    /**
     * Reports whether a token is stored, plus its length and its first 20 characters. A null token
     * gives exists false, length 0 and an empty preview; an empty token gives the same values.
     */
    @ReactMethod
    fun checkTokenExists(promise: Promise) {
        try {
            val token = storageManager.getAccessToken()
            val exists = !token.isNullOrEmpty()
            val result = Arguments.createMap().apply {
                putBoolean("exists", exists)
                putInt("length", token?.length ?: 0)
                putString("preview", token?.take(20) ?: "")
            }
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("ERROR", "토큰 확인 실패: ${e.message}")
        }
    }

    // ===== 설정 관리 =====

    @ReactMethod
    fun setAutoCollectionEnabled(enabled: Boolean, promise: Promise) {
        // The value is persisted first, then sent to the running service as an UPDATE_SETTINGS
        // intent through plain startService. The WebView then gets SETTING_UPDATED with success
        // true. If any step throws, the WebView gets the same message with success false, and the
        // promise is rejected with the raw exception message.
        try {
            storageManager.setAutoCollectionEnabled(enabled)

            // Service에 즉시 반영
            val intent = Intent(reactApplicationContext, BluetoothService::class.java).apply {
                action = "UPDATE_SETTINGS"
                putExtra("setting_type", "AUTO_COLLECTION")
                putExtra("enabled", enabled)
            }
            reactApplicationContext.startService(intent)

            // WebView에 응답 전송
            sendSettingUpdateToWebView("AUTO_COLLECTION", enabled, true)
            promise.resolve(true)
        } catch (e: Exception) {
            sendSettingUpdateToWebView("AUTO_COLLECTION", enabled, false)
            promise.reject("ERROR", e.message)
        }
    }

    /**
     * Only persisted and echoed to the WebView. No service intent is sent for this setting.
     */
    @ReactMethod
    fun setFallAlertEnabled(enabled: Boolean, promise: Promise) {
        try {
            storageManager.setFallAlertEnabled(enabled)
            sendSettingUpdateToWebView("FALL_ALERT", enabled, true)
            promise.resolve(true)
        } catch (e: Exception) {
            sendSettingUpdateToWebView("FALL_ALERT", enabled, false)
            promise.reject("ERROR", e.message)
        }
    }

    /**
     * Same flow as setAutoCollectionEnabled, but with setting_type LOCATION_TRACKING on the
     * UPDATE_SETTINGS intent.
     */
    @ReactMethod
    fun setLocationTrackingEnabled(enabled: Boolean, promise: Promise) {
        try {
            storageManager.setLocationTrackingEnabled(enabled)

            // Service에 즉시 반영
            val intent = Intent(reactApplicationContext, BluetoothService::class.java).apply {
                action = "UPDATE_SETTINGS"
                putExtra("setting_type", "LOCATION_TRACKING")
                putExtra("enabled", enabled)
            }
            reactApplicationContext.startService(intent)

            sendSettingUpdateToWebView("LOCATION_TRACKING", enabled, true)
            promise.resolve(true)
        } catch (e: Exception) {
            sendSettingUpdateToWebView("LOCATION_TRACKING", enabled, false)
            promise.reject("ERROR", e.message)
        }
    }

    /**
     * Builds the SETTINGS/SETTING_UPDATED envelope used by all three toggle methods. For example,
     * ("FALL_ALERT", true, false) becomes data {settingType:"FALL_ALERT", enabled:true,
     * success:false}.
     */
    private fun sendSettingUpdateToWebView(settingType: String, enabled: Boolean, success: Boolean) {
        val jsonData = JSONObject().apply {
            put("type", "SETTINGS")
            put("action", "SETTING_UPDATED")
            put("data", JSONObject().apply {
                put("settingType", settingType)
                put("enabled", enabled)
                put("success", success)
            })
        }
        sendToWebView(jsonData)
    }

    // ===== BLE Callbacks =====

    override fun onDeviceStatusChanged(deviceType: DeviceType, status: DeviceStatus) {
        // Forwards enum names, for example LEFT plus a DeviceStatus name. The same event also
        // carries the synthetic BOTH entries sent by onMeasurementComplete and onApiSendComplete.
        val params = Arguments.createMap().apply {
            putString("deviceType", deviceType.name)
            putString("status", status.name)
        }
        sendEvent("onDeviceStatusChanged", params)
    }

    /**
     * Wraps the values one level deep. For example, LEFT with [1,2] becomes
     * {rawData:{deviceType:"LEFT", values:[1,2]}}.
     */
    override fun onReceiveData(deviceType: DeviceType, rawData: IntArray) {
        val params = Arguments.createMap().apply {
            val dataArray = Arguments.createArray()
            rawData.forEach { dataArray.pushInt(it) }

            putMap("rawData", Arguments.createMap().apply {
                putString("deviceType", deviceType.name)
                putArray("values", dataArray)
            })
        }
        sendEvent("onReceiveData", params)
    }

    /**
     * Only logged here. Nothing is emitted to JS for hex payloads.
     */
    override fun onReceiveHexData(deviceType: DeviceType, hexData: String?, isStandard: Boolean) {
        // BluetoothModule에서는 Hex 데이터를 WebView로 전달하지 않음
        Log.d(TAG, "Hex 데이터 수신: $deviceType, 길이: ${hexData?.length ?: 0}자, isStandard: $isStandard")
    }

    /**
     * The voltage is forwarded unchanged as an integer in millivolts, per the log text.
     */
    override fun onVoltageReceived(deviceType: DeviceType, voltage: Int) {
        Log.d(TAG, "BluetoothModule - 전압 정보 수신: $deviceType, 전압: ${voltage}mV")

        val params = Arguments.createMap().apply {
            putString("deviceType", deviceType.name)
            putInt("voltage", voltage)
        }
        sendEvent("onVoltageReceived", params)
    }

    // 긴급 알람 수신
    override fun onEmergencyAlarmReceived(deviceType: DeviceType) {
        // 긴급 알람은 중요한 이벤트이므로 즉시 JS로 전송
        Log.w(TAG, "🚨 BluetoothModule - 긴급 알람 수신: $deviceType")

        // The timestamp is taken on receipt in this module, in milliseconds since the epoch, not
        // from the device.
        val params = Arguments.createMap().apply {
            putString("deviceType", deviceType.name)
            putLong("timestamp", System.currentTimeMillis())
        }
        sendEvent("onEmergencyAlarm", params)
    }

    /**
     * Also reused by onApiSendComplete for failed uploads, so JS sees BLE and upload errors on one
     * event.
     */
    override fun onError(message: String) {
        val params = Arguments.createMap().apply {
            putString("message", message)
        }
        sendEvent("onBluetoothError", params)
    }

    /**
     * Reports completion for both sides as one synthetic BOTH/MEASUREMENT_COMPLETE status.
     * Listeners must therefore accept deviceType values that are not DeviceType names.
     */
    override fun onMeasurementComplete() {
        // 측정 완료 - 양쪽 센서가 측정을 완료함
        Log.d(TAG, "[WEBVIEW_SIGNAL] onMeasurementComplete() 호출됨")
        Log.d(TAG, "[WEBVIEW_SIGNAL] 양쪽 신발 측정 완료 - 웹뷰로 전송 시작")

        // 측정 완료를 JS로 전송
        val params = Arguments.createMap().apply {
            putString("deviceType", "BOTH")
            putString("status", "MEASUREMENT_COMPLETE")
        }
        sendEvent("onDeviceStatusChanged", params)

        Log.d(TAG, "[WEBVIEW_SIGNAL] MEASUREMENT_COMPLETE 상태 전송 완료")

        // 주의: UI 상태 복원은 API 전송 완료 후에 onApiSendComplete()에서 수행
    }

    /**
     * On success, three status events go out in this order: BOTH/API_SEND_COMPLETE, then
     * LEFT/CONNECTED, then RIGHT/CONNECTED. The per-side CONNECTED values are sent without asking
     * BLEManager for the actual link state. On failure only onBluetoothError is emitted, with a
     * fixed fallback text when message is null.
     */
    override fun onApiSendComplete(success: Boolean, message: String?) {
        // API 전송 완료 - WebView로 결과 전달
        Log.d(TAG, "[WEBVIEW_SIGNAL] onApiSendComplete() 호출됨 - 성공: $success")
        Log.d(TAG, "[WEBVIEW_SIGNAL] API 전송 완료 - 웹뷰로 전송 시작")

        if (success) {
            // API 전송 성공 - 양쪽 신발의 상태를 CONNECTED 로 변경
            val statusParams = Arguments.createMap().apply {
                putString("deviceType", "BOTH")
                putString("status", "API_SEND_COMPLETE")
            }
            sendEvent("onDeviceStatusChanged", statusParams)

            Log.d(TAG, "[WEBVIEW_SIGNAL] API_SEND_COMPLETE 성공 상태 전송")

            Log.d(TAG, "[WEBVIEW_SIGNAL] API 전송 완료 - 양쪽 신발 상태를 CONNECTED로 변경")

            // LEFT/RIGHT 상태 명시적 전송
            val leftParams = Arguments.createMap().apply {
                putString("deviceType", "LEFT")
                putString("status", "CONNECTED")
            }
            sendEvent("onDeviceStatusChanged", leftParams)

            val rightParams = Arguments.createMap().apply {
                putString("deviceType", "RIGHT")
                putString("status", "CONNECTED")
            }
            sendEvent("onDeviceStatusChanged", rightParams)

            Log.d(TAG, "[WEBVIEW_SIGNAL] 양쪽 신발 CONNECTED 상태 전송 완료")
        } else {
            // API 전송 실패 - 실패 메시지 전달
            val errorParams = Arguments.createMap().apply {
                putString("message", message ?: "API 전송 실패")
            }
            sendEvent("onBluetoothError", errorParams)

            Log.d(TAG, "[WEBVIEW_SIGNAL] API 전송 실패 에러 전송")
        }
    }

    /**
     * Resolves with the enum name of the status BLEManager reports for that side. An unrecognized
     * device string is rejected as ERROR.
     */
    @ReactMethod
    fun getDeviceStatus(deviceTypeStr: String, promise: Promise) {
        try {
            val deviceType = DeviceType.valueOf(deviceTypeStr)
            val status = bleManager.getDeviceStatus(deviceType)
            promise.resolve(status.name)
        } catch (e: Exception) {
            promise.reject("ERROR", "상태 확인 중 오류: ${e.message}")
        }
    }

    /**
     * Both sides are read one after the other, so the pair is not an atomic snapshot.
     */
    @ReactMethod
    fun getBothDeviceStatus(promise: Promise) {
        try {
            val leftStatus = bleManager.getDeviceStatus(DeviceType.LEFT)
            val rightStatus = bleManager.getDeviceStatus(DeviceType.RIGHT)

            val params = Arguments.createMap().apply {
                putString("leftStatus", leftStatus.name)
                putString("rightStatus", rightStatus.name)
            }
            promise.resolve(params)
        } catch (e: Exception) {
            promise.reject("ERROR", "상태 확인 중 오류: ${e.message}")
        }
    }

    /**
     * Asks BLEManager directly rather than relying on the last emitted status event. bothConnected
     * is the AND of the two sides; for example, left true and right false gives false.
     */
    @ReactMethod
    fun isConnected(promise: Promise) {
        try {
            // 실제 BLE 연결 상태 확인
            val leftConnected = bleManager.isLeftConnected()
            val rightConnected = bleManager.isRightConnected()

            val params = Arguments.createMap().apply {
                putBoolean("leftConnected", leftConnected)
                putBoolean("rightConnected", rightConnected)
                putBoolean("bothConnected", leftConnected && rightConnected)
            }

            Log.d(TAG, "실제 BLE 연결 상태 확인 - 왼쪽: $leftConnected, 오른쪽: $rightConnected")
            promise.resolve(params)
        } catch (e: Exception) {
            promise.reject("ERROR", "연결 상태 확인 중 오류: ${e.message}")
        }
    }

    /**
     * Releases the work lock taken by a successful measure or collect. Until this or another
     * finishWork call runs, later manual measure and collect calls are rejected as busy.
     */
    @ReactMethod
    fun finishWebViewWork(promise: Promise) {
        try {
            bleManager.finishWork()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERROR", "작업 완료 처리 중 오류: ${e.message}")
        }
    }

    // 연결 시도 상태 콜백 구현
    override fun onConnectionAttempt(attempt: Int, maxAttempts: Int) {
        // Emitted on onConnectionStatus with type CONNECTION_ATTEMPT. onConnectionFailed uses the
        // same event, so listeners must switch on type.
        Log.d(TAG, "연결 시도 상태: $attempt/$maxAttempts")

        val params = Arguments.createMap().apply {
            putString("type", "CONNECTION_ATTEMPT")
            putInt("currentAttempt", attempt)
            putInt("maxAttempts", maxAttempts)
        }

        sendEvent("onConnectionStatus", params)
    }

    /**
     * Terminal counterpart of onConnectionAttempt, carrying the failure reason and the attempt
     * count.
     */
    override fun onConnectionFailed(reason: String, totalAttempts: Int) {
        Log.e(TAG, "연결 실패 - 원인: $reason, 총 시도: $totalAttempts")

        val params = Arguments.createMap().apply {
            putString("type", "CONNECTION_FAILED")
            putString("reason", reason)
            putInt("totalAttempts", totalAttempts)
        }

        sendEvent("onConnectionStatus", params)
    }

    /**
     * Each flag is read from storage separately for the result map, the log line and the WebView
     * envelope. The promise is resolved before the WebView copy is sent, so JS gets the values
     * even while the CURRENT_SETTINGS message is still being built.
     */
    @ReactMethod
    fun getAllSettings(promise: Promise) {
        try {
            val resultMap = Arguments.createMap()

            // 각 설정값을 직접 Map에 추가
            resultMap.putBoolean("autoCollectionEnabled", storageManager.isAutoCollectionEnabled())
            resultMap.putBoolean("fallAlertEnabled", storageManager.isFallAlertEnabled())
            resultMap.putBoolean("locationTrackingEnabled", storageManager.isLocationTrackingEnabled())

            Log.d(TAG, "[설정 조회] 자동수집: ${storageManager.isAutoCollectionEnabled()}, 낙상알림: ${storageManager.isFallAlertEnabled()}, 위치추적: ${storageManager.isLocationTrackingEnabled()}")

            promise.resolve(resultMap)

            // WebView에도 전송
            val jsonData = JSONObject().apply {
                put("type", "SETTINGS")
                put("action", "CURRENT_SETTINGS")
                put("data", JSONObject().apply {
                    put("autoCollectionEnabled", storageManager.isAutoCollectionEnabled())
                    put("fallAlertEnabled", storageManager.isFallAlertEnabled())
                    put("locationTrackingEnabled", storageManager.isLocationTrackingEnabled())
                })
            }
            sendToWebView(jsonData)
        } catch (e: Exception) {
            Log.e(TAG, "설정 조회 중 오류: ${e.message}")
            promise.reject("ERROR", "설정 조회 중 오류: ${e.message}")
        }
    }

    // 이벤트 리스너 추가/제거 메서드 (빈 구현)
    @ReactMethod
    fun addListener(eventName: String) {
        // 현재는 RCTDeviceEventEmitter를 사용하므로 특별한 처리 불필요
    }

    /**
     * NativeEventEmitter on the JS side calls addListener and removeListeners. Both are no-ops
     * because every event is emitted straight through RCTDeviceEventEmitter.
     */
    @ReactMethod
    fun removeListeners(count: Int) {
        // 현재는 RCTDeviceEventEmitter를 사용하므로 특별한 처리 불필요
    }
}
