/*
 * Writes app log messages to Logcat and, for levels other than DEBUG, posts them as JSON to a
 * remote log endpoint using the stored access token. The level methods and the context helpers
 * build a message and pass it through debug, info, warn or error into sendLogToServer. That method
 * checks the level and the token, then queues an asynchronous OkHttp POST. One shared instance
 * comes from getInstance, and it reads the token from StorageManager on every send, so a token
 * saved or cleared later takes effect on the next call.
 */
package com.velrilin

import android.content.Context
import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class LogManager(private val context: Context) {
    
    companion object {
        private const val TAG = "LogManager"
        private const val LOG_API_URL = "https://service.example/api/log"
        
        // 🔒 Singleton 패턴
        @Volatile
        private var instance: LogManager? = null
        
        /**
         * Double-checked locking: the volatile read skips the lock once the instance is set, and
         * the second check inside synchronized stops two threads from both constructing one. The
         * context from the first call is the one kept, and contexts passed later are ignored.
         */
        fun getInstance(context: Context): LogManager {
            return instance ?: synchronized(this) {
                instance ?: LogManager(context).also { instance = it }
            }
        }
    }
    
    private val client = OkHttpClient()
    private val storageManager = StorageManager.getInstance(context)
    
    /**
     * 🎯 로그 레벨 정의
     */
    enum class LogLevel {
        DEBUG,
        INFO,
        WARN,
        ERROR
    }
    
    /**
     * 📝 서버에 로그 전송
     */
    fun sendLogToServer(level: LogLevel, message: String, fileName: String = "LogManager") {
        // Any exception while building the body or the request is caught and logged here, so
        // callers never see a failure. Network errors arrive later through the callback instead.
        try {
            // 디버그 레벨은 Logcat만 사용
            if (level == LogLevel.DEBUG) {
                Log.d(TAG, "[DEBUG] $message")
                return
            }
            
            // When the token is null or empty the message never reaches the server, but the level
            // method that called this has already written it to Logcat.
            val accessToken = storageManager.getAccessToken()
            if (accessToken.isNullOrEmpty()) {
                Log.w(TAG, "액세스 토큰이 없어 로그 전송을 건너뜁니다: $message")
                return
            }
            
            // The body is {"key": fileName, "logMessage": message}, so info("started") sends the
            // key "LogManager" through the default parameter.
            val logData = JSONObject().apply {
                put("key", fileName)  // 파일명을 키로 사용
                put("logMessage", message)
            }
            
            val requestBody = logData.toString()
                .toRequestBody("application/json".toMediaType())
            
            val request = Request.Builder()
                .url(LOG_API_URL)
                .post(requestBody)
                .addHeader("Authorization", "Bearer $accessToken")
                .addHeader("Content-Type", "application/json")
                .build()
            
            // enqueue returns at once and runs the callbacks on OkHttp worker threads, so the
            // caller is never blocked and results only show up in Logcat.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.w(TAG, "로그 전송 실패: ${e.message} | 원본 메시지: $message")
                }
                
                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        Log.d(TAG, "✅ 로그 전송 성공: $message")
                    } else {
                        Log.w(TAG, "❌ 로그 전송 응답 오류: ${response.code} | 원본 메시지: $message")
                    }
                    // Closing the response releases its connection, and the body is never read.
                    response.close()
                }
            })
            
        } catch (e: Exception) {
            Log.e(TAG, "로그 전송 요청 생성 실패: ${e.message} | 원본 메시지: $message")
        }
    }
    
    /**
     * 🔍 각 레벨별 로그 메소드들
     */
    fun debug(message: String, fileName: String = "LogManager") {
        // For DEBUG, sendLogToServer returns before any network work, so debug messages never
        // leave the device.
        Log.d(TAG, "[DEBUG] $message")
        sendLogToServer(LogLevel.DEBUG, message, fileName)
    }
    
    fun info(message: String, fileName: String = "LogManager") {
        Log.i(TAG, "[INFO] $message")
        sendLogToServer(LogLevel.INFO, message, fileName)
    }
    
    fun warn(message: String, fileName: String = "LogManager") {
        Log.w(TAG, "[WARN] $message")
        sendLogToServer(LogLevel.WARN, message, fileName)
    }
    
    fun error(message: String, fileName: String = "LogManager") {
        Log.e(TAG, "[ERROR] $message")
        sendLogToServer(LogLevel.ERROR, message, fileName)
    }
    
    /**
     * 🎯 컨텍스트별 로그 메소드들 (특정 상황에 맞는 로그)
     */
    
    // 📱 서비스 관련 로그
    fun logServiceEvent(event: String, details: String = "", fileName: String = "BluetoothService") {
        // Details are joined with " - " only when they are non-empty: ("connected", "L") gives
        // "connected - L". Every context helper logs at INFO.
        val message = if (details.isNotEmpty()) "$event - $details" else event
        info(message, fileName)
    }
    
    // 🔧 측정 관련 로그
    fun logMeasurement(event: String, details: String = "", measureType: String = "", fileName: String = "BLEManager") {
        // For example, event "start", details "ok" and measureType "walk" give "[walk] start -
        // ok", while empty extras leave just "start".
        val prefix = if (measureType.isNotEmpty()) "[$measureType] " else ""
        val message = "$prefix$event${if (details.isNotEmpty()) " - $details" else ""}"
        info(message, fileName)
    }
    
    // 🌐 API 관련 로그
    fun logApiEvent(event: String, details: String = "", fileName: String = "ApiManager") {
        val message = if (details.isNotEmpty()) "$event - $details" else event
        info(message, fileName)
    }
    
    // 📡 블루투스 관련 로그
    fun logBluetoothEvent(event: String, details: String = "", fileName: String = "BLEManager") {
        val message = if (details.isNotEmpty()) "$event - $details" else event
        info(message, fileName)
    }
    
    // 🦶 BLE 데이터 타입 로그
    fun logBleDataType(deviceType: String, dataType: String, additionalInfo: String = "", fileName: String = "BLEDevice") {
        val message = "$deviceType 데이터 수신 - 타입: $dataType${if (additionalInfo.isNotEmpty()) ", $additionalInfo" else ""}"
        info(message, fileName)
    }
    
    // 🔧 디바이스 정보 로그
    fun logDeviceInfo(androidVersion: String, deviceModel: String, deviceManufacturer: String, appVersion: String, fileName: String = "MainActivity") {
        val message = "디바이스 정보 - OS: Android $androidVersion, 모델: $deviceManufacturer $deviceModel, 앱버전: $appVersion"
        info(message, fileName)
    }
}
