/*
 * Stores the access token, the left and right MAC addresses and five on/off settings in one
 * private SharedPreferences file. Getters read straight from preferences with fixed defaults. Each
 * settings setter writes its flag and then reports the change through LogManager at INFO level.
 * LogManager reads the access token from here before sending, so whether those reports reach the
 * server depends on saveAccessToken having stored a non-empty token.
 */
package com.velrilin

import android.content.Context
import android.content.SharedPreferences

class StorageManager(private val context: Context) {
    companion object {
        private const val TAG = "StorageManager"
        private const val PREF_NAME = "smart_shoes_pref"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_LEFT_MAC = "left_mac"
        private const val KEY_RIGHT_MAC = "right_mac"
        
        // 알림 및 수집 설정
        private const val KEY_LOCATION_ALERT_ENABLED = "location_alert_enabled"
        private const val KEY_AUTO_COLLECTION_ENABLED = "auto_collection_enabled" 
        private const val KEY_FALL_ALERT_ENABLED = "fall_alert_enabled"
        private const val KEY_LOCATION_TRACKING_ENABLED = "location_tracking_enabled"
        private const val KEY_QUIET_HOURS_ENABLED = "quiet_hours_enabled"
        
        // 🔒 Singleton 패턴
        @Volatile
        private var instance: StorageManager? = null
        
        /**
         * Uses the same double-checked locking as LogManager, and the first caller's context is
         * the one used to open preferences.
         */
        fun getInstance(context: Context): StorageManager {
            return instance ?: synchronized(this) {
                instance ?: StorageManager(context).also { instance = it }
            }
        }
    }
    
    /**
     * Every accessor below shares this one preferences object.
     */
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    
    /**
     * 액세스 토큰 관리
     */
    fun saveAccessToken(token: String) {
        // apply() updates the in-memory copy at once and writes to disk in the background. A
        // following getAccessToken already sees the new value, but a process kill right after this
        // call may lose it.
        sharedPreferences.edit()
            .putString(KEY_ACCESS_TOKEN, token)
            .apply()
    }
    
    fun getAccessToken(): String? {
        return sharedPreferences.getString(KEY_ACCESS_TOKEN, null)
    }
    
    fun clearAccessToken() {
        sharedPreferences.edit()
            .remove(KEY_ACCESS_TOKEN)
            .apply()
    }
    
    /**
     * MAC 주소 관리
     */
    fun saveMacAddresses(leftMac: String, rightMac: String) {
        // Both addresses go in one edit, so readers see both sides change together.
        sharedPreferences.edit()
            .putString(KEY_LEFT_MAC, leftMac)
            .putString(KEY_RIGHT_MAC, rightMac)
            .apply()
    }
    
    fun getLeftMac(): String? {
        return sharedPreferences.getString(KEY_LEFT_MAC, null)
    }
    
    fun getRightMac(): String? {
        return sharedPreferences.getString(KEY_RIGHT_MAC, null)
    }
    
    fun clearMacAddresses() {
        sharedPreferences.edit()
            .remove(KEY_LEFT_MAC)
            .remove(KEY_RIGHT_MAC)
            .apply()
    }
    
    /**
     * This is true only when both sides are stored and non-empty, so an empty string saved through
     * saveMacAddresses counts as missing.
     */
    fun hasMacAddresses(): Boolean {
        return !getLeftMac().isNullOrEmpty() && !getRightMac().isNullOrEmpty()
    }
    
    /**
     * 위치 알림 설정 관리
     */
    fun setLocationAlertEnabled(enabled: Boolean) {
        sharedPreferences.edit()
            .putBoolean(KEY_LOCATION_ALERT_ENABLED, enabled)
            .apply()
        // The event is logged after the write is queued, and with no stored token it reaches only
        // Logcat.
        LogManager.getInstance(context).logServiceEvent("위치 알림 설정 변경", if (enabled) "활성화" else "비활성화")
    }
    
    fun isLocationAlertEnabled(): Boolean {
        // An unset key defaults to true here, as it does for auto collection, fall alert and quiet
        // hours.
        return sharedPreferences.getBoolean(KEY_LOCATION_ALERT_ENABLED, true) // 기본값: 활성화
    }
    
    fun setAutoCollectionEnabled(enabled: Boolean) {
        sharedPreferences.edit()
            .putBoolean(KEY_AUTO_COLLECTION_ENABLED, enabled)
            .apply()
        LogManager.getInstance(context).logServiceEvent("자동 걸음 수집 설정 변경", if (enabled) "활성화" else "비활성화")
    }
    
    fun isAutoCollectionEnabled(): Boolean {
        return sharedPreferences.getBoolean(KEY_AUTO_COLLECTION_ENABLED, true) // 기본값: 활성화
    }
    
    fun setFallAlertEnabled(enabled: Boolean) {
        sharedPreferences.edit()
            .putBoolean(KEY_FALL_ALERT_ENABLED, enabled)
            .apply()
        LogManager.getInstance(context).logServiceEvent("낙상 위치 알림 설정 변경", if (enabled) "활성화" else "비활성화")
    }
    
    fun isFallAlertEnabled(): Boolean {
        return sharedPreferences.getBoolean(KEY_FALL_ALERT_ENABLED, true) // 기본값: 활성화
    }
    
    fun setLocationTrackingEnabled(enabled: Boolean) {
        sharedPreferences.edit()
            .putBoolean(KEY_LOCATION_TRACKING_ENABLED, enabled)
            .apply()
        LogManager.getInstance(context).logServiceEvent("정기 위치 추적 설정 변경", if (enabled) "활성화 (5분 간격)" else "비활성화")
    }
    
    fun isLocationTrackingEnabled(): Boolean {
        // This is the only flag that is off until its setter has been called with true.
        return sharedPreferences.getBoolean(KEY_LOCATION_TRACKING_ENABLED, false) // 기본값: 비활성화
    }
    
    fun setQuietHoursEnabled(enabled: Boolean) {
        sharedPreferences.edit()
            .putBoolean(KEY_QUIET_HOURS_ENABLED, enabled)
            .apply()
        LogManager.getInstance(context).logServiceEvent("야간 제한 설정 변경", if (enabled) "활성화 (00:00~06:00)" else "비활성화")
    }
    
    fun isQuietHoursEnabled(): Boolean {
        return sharedPreferences.getBoolean(KEY_QUIET_HOURS_ENABLED, true) // 기본값: 활성화
    }
}
