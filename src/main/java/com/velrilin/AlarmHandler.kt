/*
 * Turns an emergency alarm from a shoe into a location upload. handleEmergencyAlarm checks the
 * fall-alert setting, and collectLocationAndSendAlarm then asks LocationManager for an emergency
 * fix. Either location callback builds an EmergencyAlarmData and hands it to
 * sendEmergencyAlarmToServer. That method posts the coordinates through ApiManager and records a
 * failure through LogManager. One instance per process is shared through getInstance.
 */
package com.velrilin

import android.content.Context
import android.util.Log
import com.velrilin.ble.DeviceType
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 긴급 알람 처리를 담당하는 클래스
 * 알람 발생 시 위치 정보 수집 및 서버 전송
 */
class AlarmHandler private constructor(private val context: Context) {
    
    companion object {
        private const val TAG = "AlarmHandler"
        
        @Volatile
        private var INSTANCE: AlarmHandler? = null
        
        fun getInstance(context: Context): AlarmHandler {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: AlarmHandler(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
    
    /**
     * The collaborators are resolved once, at construction, from the same application context.
     */
    private val locationManager = LocationManager.getInstance(context)
    private val apiManager = ApiManager.getInstance(context)
    private val logManager = LogManager.getInstance(context)
    private val storageManager = StorageManager.getInstance(context)
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    
    /**
     * 긴급 알람 처리 메인 메서드
     */
    fun handleEmergencyAlarm(deviceType: DeviceType) {
        Log.w(TAG, "🚨 긴급 알람 발생! 디바이스: ${deviceType.name}")
        
        // 설정에서 낙상 알림이 비활성화되어 있는지 확인
        if (!storageManager.isFallAlertEnabled()) {
            Log.d(TAG, "낙상 위치 알림이 비활성화되어 있음")
            // With the setting off, the alarm is dropped completely: no location request, no
            // upload and no error log.
            return
        }
        
        // 위치 정보 수집 시작
        collectLocationAndSendAlarm(deviceType)
    }
    
    /**
     * 위치 정보 수집 후 알람 전송
     */
    private fun collectLocationAndSendAlarm(deviceType: DeviceType) {
        Log.d(TAG, "긴급 상황 위치 정보 수집 시작...")
        
        // Each of the two callback methods leads to exactly one upload attempt, so an alarm is
        // sent whether or not a fix is obtained.
        locationManager.getEmergencyLocation(object : LocationManager.LocationCallback {
            override fun onLocationReceived(latitude: Double, longitude: Double, accuracy: Float) {
                Log.d(TAG, "위치 정보 수집 성공: $latitude, $longitude (정확도: ${accuracy}m)")
                
                // 긴급 알람 데이터 생성
                val alarmData = EmergencyAlarmData(
                    deviceType = deviceType,
                    latitude = latitude,
                    longitude = longitude,
                    accuracy = accuracy,
                    timestamp = System.currentTimeMillis()
                )
                
                // 서버로 긴급 알람 전송
                sendEmergencyAlarmToServer(alarmData)
            }
            
            override fun onLocationError(error: String) {
                // A failed fix still sends the alarm, with 0.0 latitude, 0.0 longitude and 0.0f
                // accuracy in place of real coordinates.
                Log.e(TAG, "위치 정보 수집 실패: $error")
                
                // 위치 정보 없이도 긴급 알람 전송 (비상 상황이므로)
                val alarmData = EmergencyAlarmData(
                    deviceType = deviceType,
                    latitude = 0.0,
                    longitude = 0.0,
                    accuracy = 0.0f,
                    timestamp = System.currentTimeMillis()
                )
                
                sendEmergencyAlarmToServer(alarmData)
            }
        })
    }
    
    /**
     * 서버로 긴급 알람 전송
     */
    private fun sendEmergencyAlarmToServer(alarmData: EmergencyAlarmData) {
        Log.d(TAG, "긴급 알람 API 전송 시도...")
        
        // Only latitude, longitude and accuracy are passed to the server, and deviceType appears
        // only in the failure log below.
        apiManager.sendEmergencyLocation(
            latitude = alarmData.latitude,
            longitude = alarmData.longitude,
            accuracy = alarmData.accuracy
        ) { success ->
            if (success) {
                Log.i(TAG, "✅ 긴급 알람 전송 성공!")
            } else {
                // A failed upload is written to LogManager once and is not retried.
                Log.e(TAG, "❌ 긴급 알람 전송 실패!")
                
                // 실패 시 오류 로그 기록
                logManager.error("낙상 위치 전송 실패", "디바이스: ${alarmData.deviceType.name}")
            }
        }
    }
    
    /**
     * 긴급 알람 데이터 클래스
     */
    data class EmergencyAlarmData(
        val deviceType: DeviceType,
        val latitude: Double,
        val longitude: Double,
        val accuracy: Float,
        val timestamp: Long
    )
}
