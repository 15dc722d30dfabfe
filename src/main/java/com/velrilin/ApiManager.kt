package com.velrilin

import android.content.Context
import android.os.Handler
import android.os.Looper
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

/**
 * Sends walking data and locations to the service's server. Every callback gets true only for a
 * successful response, and runs on the main thread.
 */
class ApiManager(private val context: Context) {

    companion object {
        private const val TAG = "ApiManager"
        private const val SENSOR_HEX_API_URL = "https://service.example/api/sensor/hex"
        private const val PERIODIC_LOCATION_API_URL = "https://service.example/api/location/periodic"
        private const val EMERGENCY_LOCATION_API_URL = "https://service.example/api/location/emergency"

        // 🔒 Singleton 패턴
        @Volatile
        private var instance: ApiManager? = null

        fun getInstance(context: Context): ApiManager {
            return instance ?: synchronized(this) {
                instance ?: ApiManager(context).also { instance = it }
            }
        }
    }

    private val client = OkHttpClient()
    private val storageManager = StorageManager.getInstance(context)
    private val logManager = LogManager.getInstance(context)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 🦶 걸음 데이터 전송. A side without data (NoData) is sent as null.
     */
    fun sendSensorHexData(leftHexData: String?, rightHexData: String?, isStandard: Boolean, callback: (Boolean) -> Unit) {
        val body = JSONObject().apply {
            put("leftHexData", leftHexData ?: JSONObject.NULL)
            put("rightHexData", rightHexData ?: JSONObject.NULL)
            put("isStandard", isStandard)
        }
        post(SENSOR_HEX_API_URL, body, "걸음 데이터 전송", callback)
    }

    /**
     * 📍 정기 위치 전송
     */
    fun sendPeriodicLocation(latitude: Double, longitude: Double, accuracy: Float, callback: (Boolean) -> Unit) {
        post(PERIODIC_LOCATION_API_URL, locationBody(latitude, longitude, accuracy), "정기 위치 전송", callback)
    }

    /**
     * 🚨 낙상 위치 전송
     */
    fun sendEmergencyLocation(latitude: Double, longitude: Double, accuracy: Float, callback: (Boolean) -> Unit) {
        post(EMERGENCY_LOCATION_API_URL, locationBody(latitude, longitude, accuracy), "낙상 위치 전송", callback)
    }

    private fun locationBody(latitude: Double, longitude: Double, accuracy: Float) = JSONObject().apply {
        put("latitude", latitude)
        put("longitude", longitude)
        put("accuracy", accuracy.toDouble())
    }

    private fun post(url: String, body: JSONObject, event: String, callback: (Boolean) -> Unit) {
        val accessToken = storageManager.getAccessToken()
        // Like LogManager, nothing is sent without a token; the caller hears false.
        if (accessToken.isNullOrEmpty()) {
            Log.w(TAG, "액세스 토큰이 없어 전송하지 않습니다: $event")
            logManager.logApiEvent(event, "액세스 토큰 없음")
            mainHandler.post { callback(false) }
            return
        }

        val request = Request.Builder()
            .url(url)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .addHeader("Authorization", "Bearer $accessToken")
            .addHeader("Content-Type", "application/json")
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, "$event 실패: ${e.message}")
                logManager.logApiEvent(event, "실패: ${e.message}")
                mainHandler.post { callback(false) }
            }

            override fun onResponse(call: Call, response: Response) {
                val success = response.isSuccessful
                val code = response.code
                response.close()
                logManager.logApiEvent(event, if (success) "성공" else "응답 오류: $code")
                mainHandler.post { callback(success) }
            }
        })
    }
}
