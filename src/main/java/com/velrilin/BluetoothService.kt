/*
 * Runs as a foreground service that keeps the left and right shoe connections open and drives two
 * main-looper timers: periodic data collection from both shoes and periodic location upload.
 * onCreate gathers the shared managers, attaches this service's callback to BLEManager, posts the
 * ongoing notification, creates the wake locks and starts the timers the stored settings allow. A
 * collection cycle holds a wake lock, reconnects if needed, sends a command to each shoe and waits
 * until both answer or 30 s pass. The per-cycle fields are reset at its start and in
 * finishAutoCollection, which also clears the auto-measuring flag and releases the lock.
 */
package com.velrilin

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.brilator.MainActivity
import com.velrilin.ble.BLEManager
import com.velrilin.ble.DeviceStatus
import com.velrilin.ble.DeviceType

/**
 * BluetoothService - 백그라운드 서비스
 * Foreground Service로 실행되며 자동 수집 스케줄러를 관리합니다.
 */
class BluetoothService : Service() {
    
    companion object {
        private const val TAG = "BluetoothService"
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "bluetooth_service_channel"
        /**
         * Users see this name in the system notification settings. CHANNEL_ID is the stable key,
         * so changing the ID creates a separate channel.
         */
        private const val CHANNEL_NAME = "스마트 신발 연결 서비스"
        
        // 수집 주기: 5분 = 300,000ms
        private const val COLLECTION_INTERVAL = 300_000L    // 5분 간격
        /**
         * Both timers use 300_000 ms. The logs derive minutes as 300_000 / 1000 / 60 = 5 and
         * seconds as 300_000 / 1000 = 300.
         */
        private const val LOCATION_INTERVAL = 300_000L      // 5분 간격
        
        // 방해금지 시간대 (0시~6시: 데이터 수집 안함) - 필요시 활성화
        private const val QUIET_START_HOUR = 0
        private const val QUIET_END_HOUR = 6
        
        // 재시도 설정
        private const val MAX_RETRY_ATTEMPTS = 3
        private const val RETRY_DELAY = 15_000L
    }
    
    private lateinit var storageManager: StorageManager
    private lateinit var apiManager: ApiManager
    private lateinit var logManager: LogManager
    private lateinit var alarmHandler: AlarmHandler
    private lateinit var locationManager: LocationManager
    private lateinit var bleManager: BLEManager // 참조를 멤버 변수로 저장
    /**
     * A non-null runnable marks its scheduler as active. updateSchedulers and the UPDATE_SETTINGS
     * branch test it, and the cancel methods set it back to null.
     */
    private var collectionHandler: android.os.Handler? = null
    private var collectionRunnable: Runnable? = null
    private var locationHandler: android.os.Handler? = null
    private var locationRunnable: Runnable? = null

    // 양쪽 응답 수집 변수
    private var leftHexData: String? = null
    /**
     * Per-cycle payloads written by onReceiveHexData and cleared by resetCollectionData at the
     * start and end of each cycle.
     */
    private var rightHexData: String? = null

    // 양쪽 수신 완료 추적
    private var hasReceivedLeftResponse = false
    /**
     * Once both flags are true, the cycle is evaluated. The timeout uses them to report which side
     * never answered.
     */
    private var hasReceivedRightResponse = false

    // NoData 상태 추적
    private var leftIsNoData = false
    /**
     * True when a side answered with a null or empty payload. Such a side is uploaded as null, and
     * when both are true no upload happens.
     */
    private var rightIsNoData = false

    // 수집 타임아웃
    private var collectionTimeoutRunnable: Runnable? = null
    
    // Wake Locks for background execution
    private lateinit var collectionWakeLock: PowerManager.WakeLock
    /**
     * Both locks are created in onCreate before updateSchedulers runs. This order matters because
     * scheduleLocationTracking may call performLocationCollection, which uses locationWakeLock,
     * right away.
     */
    private lateinit var locationWakeLock: PowerManager.WakeLock

    // BluetoothCallback을 멤버 변수로 저장
    private lateinit var bluetoothCallback: BluetoothCallback
    
    /**
     * The service is only started, never bound; clients reach it through intents.
     */
    override fun onBind(intent: Intent?): IBinder? {
        // 바인딩이 필요 없는 서비스이므로 null 반환
        return null
    }
    
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "BluetoothService 생성 시작")
        
        // 매니저 초기화
        storageManager = StorageManager.getInstance(this)
        apiManager = ApiManager.getInstance(this)
        logManager = LogManager.getInstance(this)
        alarmHandler = AlarmHandler.getInstance(this)
        locationManager = LocationManager.getInstance(this)
        // getInstance is handed a callback whose methods do nothing. The handlers that act on
        // events are attached right after, through setServiceCallback.
        bleManager = BLEManager.getInstance(this, object : BluetoothCallback {
            override fun onDeviceStatusChanged(deviceType: DeviceType, status: DeviceStatus) {}
            override fun onReceiveData(deviceType: DeviceType, rawData: IntArray) {}
            override fun onReceiveHexData(deviceType: DeviceType, hexData: String?, isStandard: Boolean) {}
            override fun onVoltageReceived(deviceType: DeviceType, voltage: Int) {}
            override fun onEmergencyAlarmReceived(deviceType: DeviceType) {}
            override fun onError(message: String) {}
            override fun onMeasurementComplete() {}
            override fun onApiSendComplete(success: Boolean, message: String?) {}
            override fun onConnectionAttempt(attempt: Int, maxAttempts: Int) {}
            override fun onConnectionFailed(reason: String, totalAttempts: Int) {}
        }) // 임시 콜백

        
        // BLEManager 콜백 설정 (멤버 변수에도 저장)
        bluetoothCallback = createBluetoothCallback()
        bleManager.setServiceCallback(bluetoothCallback)

        // 포그라운드 서비스 시작
        createNotificationChannel()
        // Must run after bleManager is assigned, because createNotification reads its connection
        // state. It must also run early, because a service started with startForegroundService has
        // to call startForeground promptly.
        startForeground(NOTIFICATION_ID, createNotification())

        // WakeLock 초기화
        initWakeLocks()

        // 스케줄러 시작
        updateSchedulers()

        Log.d(TAG, "BluetoothService 생성 완료")
        logManager.logServiceEvent("BluetoothService 생성 완료", "수집 간격: ${COLLECTION_INTERVAL/1000/60}분")
    }
    
    /**
     * Takes one of two paths. An UPDATE_SETTINGS intent only re-evaluates the timers. Any other
     * start, including a sticky restart with a null intent, connects using the stored MAC
     * addresses.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "BluetoothService onStartCommand 실행")
        
        // 인텐트에서 동작 확인
        intent?.let {
            if (it.action == "UPDATE_SETTINGS") {
                val settingType = it.getStringExtra("setting_type")
                val enabled = it.getBooleanExtra("enabled", false)
                
                Log.d(TAG, "설정 변경 요청: $settingType = $enabled")
                logManager.logServiceEvent("설정 변경", "$settingType = $enabled")

                // 자동 수집 설정이 ON으로 변경되었을 때 즉시 수집 시작
                if (settingType == "AUTO_COLLECTION" && enabled && collectionRunnable == null) {
                    // The immediate run happens only when switching from OFF to ON, since
                    // collectionRunnable is null only while the collection scheduler is inactive.
                    // Posting to the main looper defers the work until this method returns, so
                    // updateSchedulers below has already created collectionHandler, which the
                    // collection timeout is posted on.
                    Log.d(TAG, "자동 수집 OFF → ON: 즉시 수집 시작")

                    // 즉시 수집 실행 (메인 스레드에서)
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        // 연결 상태 확인 후 즉시 수집
                        if (bleManager.isLeftConnected() && bleManager.isRightConnected() && !isQuietHours()) {
                            // Runs only if both shoes are already connected. Otherwise the first
                            // timed tick, 5 minutes later, handles it, including reconnection.
                            performAutoCollection()
                        }
                    }
                }

                updateSchedulers()
                return START_STICKY
            }
        }
        
        // MAC 주소 확인 후 연결 시도
        if (!storageManager.hasMacAddresses()) {
            // With no stored addresses there is nothing to connect to, so the service stops
            // itself, and START_NOT_STICKY keeps the system from recreating it.
            Log.w(TAG, "MAC 주소가 없어 서비스를 종료합니다")
            stopSelf()
            return START_NOT_STICKY
        }
        
        // 저장된 MAC 주소로 자동 연결 시도
        val leftMac = storageManager.getLeftMac()!!
        // The !! assertions rely on hasMacAddresses having confirmed that both addresses are
        // present; a null here would throw.
        val rightMac = storageManager.getRightMac()!!
        
        Log.d(TAG, "저장된 MAC 주소로 자동 연결 시도 시작")
        // Only the last two characters of each address go into the log.
        logManager.logBluetoothEvent("서비스 시작 - 자동 연결 시도", "왼쪽: ${leftMac.takeLast(2)}, 오른쪽: ${rightMac.takeLast(2)}")
        
        // A failed connect does not stop the service. The next collection cycle retries through
        // attemptReconnectionForCollection.
        bleManager.connectShoes(leftMac, rightMac) { success: Boolean ->
            if (success) {
                Log.d(TAG, "서비스 시작 연결 성공")
                logManager.logBluetoothEvent("서비스 시작 연결 성공", "자동 연결 완료")
                updateNotification() // 연결 상태 업데이트
            } else {
                Log.w(TAG, "서비스 시작 연결 실패")
                logManager.logBluetoothEvent("서비스 시작 연결 실패", "첫 측정 시 재시도 예정")
                // 실패해도 서비스는 계속 실행 (첫 측정 시 재시도)
            }
        }
        
        // START_STICKY lets the system recreate the service after it is killed. The restart
        // re-enters this method with a null intent and takes the connect path.
        return START_STICKY
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Timers are cancelled first so that no queued tick starts a collection during teardown.
        // The BLE callback is detached before the disconnects, so the status changes they cause do
        // not reach this service.
        Log.d(TAG, "BluetoothService 종료 시작")
        
        // 스케줄러 중지
        cancelAutoCollection()
        cancelLocationTracking()

        // WakeLock 해제
        releaseAllWakeLocks()

        // 서비스 콜백 해제
        bleManager.setServiceCallback(null)

        // 연결 해제 (서비스 종료 시에만)
        bleManager.disconnect(DeviceType.LEFT)
        bleManager.disconnect(DeviceType.RIGHT)
        
        Log.d(TAG, "BluetoothService 종료 완료")
        logManager.logServiceEvent("BluetoothService 종료 완료", "")
    }

    
    /**
     * 포그라운드 서비스용 알림 채널 생성
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Android 8.0 (API 26), and older versions skip
            // this step. IMPORTANCE_LOW shows the ongoing notification without sound.
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "스마트 신발과의 블루투스 연결을 유지합니다"
                setShowBadge(false)
            }
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }
    
    /**
     * 포그라운드 서비스 알림 생성
     */
    private fun createNotification(): Notification {
        // Called again on every rebuild. Registering an existing channel ID again does not create
        // a second channel.
        createNotificationChannel()
        
        val intent = Intent(this, MainActivity::class.java)
        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE is required for
        // PendingIntents on Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, 
            PendingIntent.FLAG_IMMUTABLE
        )
        
        val leftConnected = bleManager.isLeftConnected()
        val rightConnected = bleManager.isRightConnected()
        // For example, with only the left shoe connected, the text reads "L: 연결 | R: 미연결".
        val statusText = "L: ${if (leftConnected) "연결" else "미연결"} | R: ${if (rightConnected) "연결" else "미연결"}"
        
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("스마트 신발 서비스")
            .setContentText("$statusText | 자동 수집 활성화")
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }
    
    /**
     * 알림 업데이트
     */
    private fun updateNotification() {
        // Posting under the same NOTIFICATION_ID replaces the foreground notification in place, so
        // its connection text stays current.
        val notification = createNotification()
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.notify(NOTIFICATION_ID, notification)
    }
    
    /**
     * 스케줄러 상태 업데이트
     */
    private fun updateSchedulers() {
        // 자동 걸음 수집 스케줄러
        if (shouldRunAutoCollection()) {
            // Repeated calls do not stack timers, because a scheduler starts only when its
            // runnable is null and is cancelled when its setting is off. For example, with
            // collection on and location off, this starts the first and cancels the second.
            if (collectionRunnable == null) {
                scheduleAutoCollection()
            }
        } else {
            cancelAutoCollection()
        }
        
        // 위치 추적 스케줄러
        if (shouldRunLocationTracking()) {
            if (locationRunnable == null) {
                scheduleLocationTracking()
            }
        } else {
            cancelLocationTracking()
        }
    }
    
    /**
     * 자동 걸음 수집을 실행해야 하는지 확인
     */
    private fun shouldRunAutoCollection(): Boolean {
        val isEnabled = storageManager.isAutoCollectionEnabled()
        val quietHours = isQuietHours()
        
        return isEnabled && !quietHours
    }
    
    /**
     * 위치 추적을 실행해야 하는지 확인
     */
    private fun shouldRunLocationTracking(): Boolean {
        val isEnabled = storageManager.isLocationTrackingEnabled()
        val quietHours = isQuietHours()
        
        return isEnabled && !quietHours
    }
    
    /**
     * 자동 걸음 수집 스케줄 (사용자 설정에 따름)
     */
    private fun scheduleAutoCollection() {
        // Clearing any pending tick first keeps at most one collection runnable queued.
        cancelAutoCollection()
        
        // Each tick rechecks the setting, then calls scheduleAutoCollection again, which builds a
        // new runnable and Handler and posts it another 5 minutes ahead. A tick with the setting
        // off skips the work but keeps the chain going until updateSchedulers cancels it.
        collectionRunnable = Runnable {
            if (shouldRunAutoCollection()) {
                performAutoCollection()
            }
            // 다음 실행 예약
            scheduleAutoCollection()
        }

        // The first collection runs one interval after scheduling, not immediately as location
        // tracking does.
        collectionHandler = android.os.Handler(android.os.Looper.getMainLooper())
        // collectionRunnable이 null이 아님을 보장하기 위해 !! 사용
        collectionHandler?.postDelayed(collectionRunnable!!, COLLECTION_INTERVAL)

        Log.d(TAG, "[자동 걸음 수집] 스케줄러 시작 - 간격: ${COLLECTION_INTERVAL/1000/60}분")
    }
    
    /**
     * 자동 걸음 수집 스케줄러 취소
     */
    private fun cancelAutoCollection() {
        collectionRunnable?.let {
            collectionHandler?.removeCallbacks(it)
            // Nulling the field is what marks the scheduler inactive for updateSchedulers and
            // onStartCommand.
            collectionRunnable = null
            Log.d(TAG, "[자동 걸음 수집] 스케줄러 취소")
        }
    }
    
    /**
     * 위치 추적 스케줄 (사용자 설정에 따름, 즉시 실행 후 주기마다 실행)
     */
    private fun scheduleLocationTracking() {
        // Location tracking runs once right away and then every LOCATION_INTERVAL. Unlike the
        // collection timer, its runnable reposts itself on the same Handler through the
        // locationRunnable field.
        cancelLocationTracking()
        
        // 설정이 켜져 있으면 즉시 위치 수집 시작
        if (shouldRunLocationTracking()) {
            Log.d(TAG, "[위치 추적] 설정 켜짐 - 즉시 위치 수집 시작")
            performLocationCollection()
        }
        
        locationRunnable = Runnable {
            if (shouldRunLocationTracking()) {
                performLocationCollection()
            }
            // 다음 실행 예약
            locationHandler?.postDelayed(locationRunnable!!, LOCATION_INTERVAL)
        }

        locationHandler = android.os.Handler(android.os.Looper.getMainLooper())
        // locationRunnable이 null이 아님을 보장하기 위해 !! 사용
        locationHandler?.postDelayed(locationRunnable!!, LOCATION_INTERVAL)
        
        Log.d(TAG, "[위치 추적] 스케줄러 시작 - 즉시 실행 후 ${LOCATION_INTERVAL/1000}초 간격")
        logManager.logServiceEvent("위치 추적 시작", "즉시 실행 후 5분 간격")
    }
    
    /**
     * 위치 추적 스케줄러 취소
     */
    private fun cancelLocationTracking() {
        locationRunnable?.let {
            locationHandler?.removeCallbacks(it)
            locationRunnable = null
            Log.d(TAG, "[위치 추적] 스케줄러 취소")
            // The stop event is logged only when a scheduler was actually running, since this
            // block runs only for a non-null runnable.
            logManager.logServiceEvent("위치 추적 중지", "")
        }
    }
    
    /**
     * 위치 수집 실행
     */
    private fun performLocationCollection() {
        // Every exit releases locationWakeLock: a missing permission, a location error, or the
        // upload callback after a fix. The 30 s timeout on acquire releases it if no callback ever
        // arrives.
        Log.d(TAG, "[위치 수집] 정기 위치 수집 시작")

        // WakeLock 획득 (최대 30초)
        if (!locationWakeLock.isHeld) {
            // The isHeld check skips acquiring while an earlier run still holds the lock.
            locationWakeLock.acquire(30_000L)
        }

        if (!locationManager.isLocationPermissionGranted()) {
            Log.e(TAG, "[위치 수집] 위치 권한 거절됨")
            logManager.error("위치 권한 거절", "백그라운드 위치 권한 없음")
            releaseLocationWakeLock() // 여기서는 이미 WakeLock 있음
            return
        }

        locationManager.getCurrentLocation(object : LocationManager.LocationCallback {
            override fun onLocationReceived(latitude: Double, longitude: Double, accuracy: Float) {
                Log.d(TAG, "[위치 수집] 성공 - 위도: $latitude, 경도: $longitude, 정확도: ${accuracy}m")

                // 위치 데이터를 API로 전송
                apiManager.sendPeriodicLocation(latitude, longitude, accuracy) { success ->
                    if (!success) {
                        Log.e(TAG, "[위치 수집] 정기 위치 전송 실패")
                    }
                    // Releasing inside the upload callback keeps the CPU awake through the network
                    // send, within the 30 s cap.
                    releaseLocationWakeLock()
                }
            }

            override fun onLocationError(error: String) {
                Log.e(TAG, "[위치 수집] 위치 수집 실패: $error")
                releaseLocationWakeLock()
            }
        })
    }
    
    /**
     * 자동 걸음 수집 (백그라운드)
     */
    private fun performAutoCollection() {
        // The collection wake lock is taken before the connection check so that it also covers a
        // reconnect. Each path must end in releaseCollectionWakeLock or finishAutoCollection.
        Log.d(TAG, "[AUTO-COLLECT] 자동 수집 시작")

        // WakeLock 획득 (CPU 유지)
        acquireCollectionWakeLock()

        // 블루투스 연결 상태 확인
        val leftConnected = bleManager.isLeftConnected()
        val rightConnected = bleManager.isRightConnected()

        // 연결 상태 확인
        if (!leftConnected || !rightConnected) {
            Log.w(TAG, "[AUTO-COLLECT] 연결 끊김 감지 - 재연결 시도")
            // Reconnection is asynchronous; on success it continues into executeCollection from
            // the connect callback.
            attemptReconnectionForCollection()
        } else {
            // 이미 연결된 상태 - 바로 수집 실행
            executeCollection()
        }
    }

    // 수집을 위한 재연결 시도
    private fun attemptReconnectionForCollection() {
        val leftMac = storageManager.getLeftMac()
        val rightMac = storageManager.getRightMac()

        // An address that is null or empty ends this cycle: the lock is released and the next tick
        // tries again.
        if (leftMac.isNullOrEmpty() || rightMac.isNullOrEmpty()) {
            Log.e(TAG, "[AUTO-COLLECT] MAC 주소 없음 - 수집 건너뜀")
            logManager.logServiceEvent("자동 수집 실패", "MAC 주소 없음")
            releaseCollectionWakeLock()
            return
        }

        Log.d(TAG, "[AUTO-COLLECT] 재연결 시도 시작")
        logManager.logServiceEvent("자동 수집 재연결", "연결 시도 중")

        // 재연결 시도
        bleManager.connectShoes(leftMac, rightMac) { success ->
            if (success && bleManager.isLeftConnected() && bleManager.isRightConnected()) {
                // Success from connectShoes alone is not enough; both shoes must also report
                // connected before collection starts.
                Log.d(TAG, "[AUTO-COLLECT] 재연결 성공 - 수집 진행")
                logManager.logServiceEvent("재연결 성공", "자동 수집 계속")
                // 재연결 성공 - 수집 진행
                executeCollection()
            } else {
                Log.e(TAG, "[AUTO-COLLECT] 재연결 실패 - 다음 주기로 넘어감")
                logManager.logServiceEvent("자동 수집 실패", "재연결 실패 - 다음 주기 대기")
                releaseCollectionWakeLock()
            }
        }
    }

    // 실제 수집 실행
    private fun executeCollection() {
        // 양쪽 연결 상태 재확인
        val leftConnected = bleManager.isLeftConnected()
        // Connection is checked again because this also runs from the asynchronous reconnect
        // callback, where the state may have changed.
        val rightConnected = bleManager.isRightConnected()

        Log.d(TAG, "[AUTO-COLLECT] 연결 상태 - 왼쪽: $leftConnected, 오른쪽: $rightConnected")

        // With both shoes connected, auto-measuring is switched on so replies are accepted, the
        // fields are reset and the 30 s timeout is armed. All of this happens before the commands
        // go out, so even an immediate reply finds a clean state.
        if (leftConnected && rightConnected) {
            // 자동 수집 모드로 전환
            bleManager.setAutoMeasuring(true)

            resetCollectionData()
            startCollectionTimeout()

            // 1. 양쪽 모두 TDATA 명령 전송
            val leftSuccess = bleManager.collectAutoTimer(DeviceType.LEFT)
            val rightSuccess = bleManager.collectAutoTimer(DeviceType.RIGHT)

            Log.d(TAG, "[AUTO-COLLECT] TDATA 전송 - 왼쪽: ${if (leftSuccess) "성공" else "실패"}, 오른쪽: ${if (rightSuccess) "성공" else "실패"}")

            if (leftSuccess && rightSuccess) {
                logManager.logServiceEvent("자동 수집 시작", "TDATA 명령 전송 성공")
            } else {
                logManager.logServiceEvent("TDATA 전송 실패", "왼쪽: ${if (leftSuccess) "성공" else "실패"}, 오른쪽: ${if (rightSuccess) "성공" else "실패"}")
                cancelCollectionTimeout()
                finishAutoCollection(false)
            }
        } else {
            Log.w(TAG, "[AUTO-COLLECT] 연결 끊김 - 재연결 필요")
            attemptReconnectionForCollection()
        }
    }

    /**
     * These are the service's working handlers. Hex data and emergency alarms drive work, status
     * changes refresh the notification, and the other events are only logged.
     */
    private fun createBluetoothCallback(): BluetoothCallback {
        return object : BluetoothCallback {

            override fun onDeviceStatusChanged(deviceType: DeviceType, status: DeviceStatus) {
                Log.d(TAG, "기기 상태 변경: $deviceType -> $status")
                updateNotification() // 연결 상태 변경 시 알림 업데이트
            }

            override fun onReceiveData(deviceType: DeviceType, rawData: IntArray) {
                Log.d(TAG, "서비스: 데이터 수신 - $deviceType (무시)")
            }

            // 양쪽 응답 처리 로직
            override fun onReceiveHexData(deviceType: DeviceType, hexData: String?, isStandard: Boolean) {
                // Replies are taken only during an auto cycle. Each side stores its payload or
                // marks NoData, and a repeat reply from the same side overwrites the earlier one;
                // the result is handled once both flags are set. For example, if left sends a
                // payload and right sends null, the upload carries the left data and null for the
                // right.
                Log.d(TAG, "[SERVICE] Hex 데이터 수신 - $deviceType, 길이: ${hexData?.length ?: 0}자")

                // 자동 수집 모드가 아니면 완전히 무시하고 즉시 종료
                if (!bleManager.isAutoMeasuring()) {
                    Log.d(TAG, "[AUTO-COLLECT] 자동 수집 중이 아님 - 데이터 무시")
                    return
                }

                when (deviceType) {
                    DeviceType.LEFT -> {
                        if (!hexData.isNullOrEmpty()) {
                            leftIsNoData = false
                            leftHexData = hexData
                            Log.d(TAG, "[SERVICE] 왼쪽 신발: ${hexData.length}바이트 수신")
                        } else {
                            leftIsNoData = true
                            leftHexData = null
                            Log.d(TAG, "[AUTO-COLLECT] 왼쪽 신발: NoData")
                        }
                        hasReceivedLeftResponse = true
                    }
                    DeviceType.RIGHT -> {
                        if (!hexData.isNullOrEmpty()) {
                            rightIsNoData = false
                            rightHexData = hexData
                            Log.d(TAG, "[SERVICE] 오른쪽 신발: ${hexData.length}바이트 수신")
                        } else {
                            rightIsNoData = true
                            rightHexData = null
                            Log.d(TAG, "[AUTO-COLLECT] 오른쪽 신발: NoData")
                        }
                        hasReceivedRightResponse = true
                    }
                }

                // 양쪽 응답을 모두 받았을 때만 처리
                if (hasReceivedLeftResponse && hasReceivedRightResponse) {
                    Log.d(TAG, "[AUTO-COLLECT] 양쪽 응답 수신 완료")
                    cancelCollectionTimeout()
                    handleCollectionResult()
                }
            }

            override fun onVoltageReceived(deviceType: DeviceType, voltage: Int) {
                Log.d(TAG, "전압 정보 수신: $deviceType, 전압: ${voltage}mV")
            }

            /**
             * Emergency alarms go to AlarmHandler whether or not an auto collection is running.
             */
            override fun onEmergencyAlarmReceived(deviceType: DeviceType) {
                Log.w(TAG, "🚨 긴급 알람 수신! 디바이스: $deviceType")
                alarmHandler.handleEmergencyAlarm(deviceType)
            }

            override fun onError(message: String) {
                Log.e(TAG, "블루투스 오류: $message")
            }

            override fun onMeasurementComplete() {
                Log.d(TAG, "서비스: 양쪽 신발 측정 완료 알림 수신")
                // handleCollectionResult()는 onReceiveHexData에서 처리
            }

            override fun onApiSendComplete(success: Boolean, message: String?) {
                Log.d(TAG, "서비스: API 전송 완료 알림 수신 - 성공: $success")
            }

            override fun onConnectionAttempt(attempt: Int, maxAttempts: Int) {
                Log.d(TAG, "[서비스] 연결 시도 상태: $attempt/$maxAttempts")
            }

            override fun onConnectionFailed(reason: String, totalAttempts: Int) {
                Log.e(TAG, "[서비스] 연결 실패 - 원인: $reason, 총 시도: $totalAttempts")
            }
        }
    }

    // WakeLock 초기화 (백그라운드에서 작업이 계속 실행되도록)
    private fun initWakeLocks() {
        // PARTIAL_WAKE_LOCK keeps only the CPU running. With reference counting off, one release
        // frees the lock however many acquires preceded it.
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager

        // 자동 수집용 WakeLock (PARTIAL_WAKE_LOCK = CPU만 유지)
        collectionWakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "VelriLin:AutoCollection"
        )
        collectionWakeLock.setReferenceCounted(false)

        // 위치 추적용 WakeLock
        locationWakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "VelriLin:LocationTracking"
        )
        locationWakeLock.setReferenceCounted(false)

        Log.d(TAG, "WakeLock 초기화 완료")
    }

    // Collection WakeLock 획득
    private fun acquireCollectionWakeLock() {
        // The 600_000 ms timeout (10 minutes) caps the hold if a cycle never reaches
        // finishAutoCollection.
        if (!collectionWakeLock.isHeld) {
            // 최대 10분 (600,000ms) WakeLock 유지 (BLE 통신 + API 전송 완료 대기)
            collectionWakeLock.acquire(600_000L)
            Log.d(TAG, "Collection WakeLock 획득 - 자동 측정 시작")
        }
    }

    // Collection WakeLock 해제
    private fun releaseCollectionWakeLock() {
        // The isInitialized check keeps a call made before initWakeLocks from throwing on the
        // lateinit property.
        if (::collectionWakeLock.isInitialized && collectionWakeLock.isHeld) {
            collectionWakeLock.release()
            Log.d(TAG, "Collection WakeLock 해제")
        }
    }

    // Location WakeLock 해제
    private fun releaseLocationWakeLock() {
        if (::locationWakeLock.isInitialized && locationWakeLock.isHeld) {
            locationWakeLock.release()
            Log.d(TAG, "Location WakeLock 해제")
        }
    }

    // 모든 WakeLock 해제 (서비스 종료 시)
    private fun releaseAllWakeLocks() {
        releaseCollectionWakeLock()
        releaseLocationWakeLock()
    }

    /**
     * Runs once both sides have answered. If both are NoData, the cycle ends as unsuccessful
     * without any upload; otherwise the data goes to sendHexDataToApi. An example summary is "왼쪽:
     * 1200바이트, 오른쪽: NoData".
     */
    private fun handleCollectionResult() {
        val leftResult = if (leftIsNoData) "NoData" else "${leftHexData?.length ?: 0}바이트"
        val rightResult = if (rightIsNoData) "NoData" else "${rightHexData?.length ?: 0}바이트"
        val resultMessage = "왼쪽: $leftResult, 오른쪽: $rightResult"

        Log.d(TAG, "[AUTO-COLLECT] 수집 결과: $resultMessage")
        logManager.logServiceEvent("자동 수집 결과", resultMessage)

        // 양쪽 모두 NoData이면 API 전송 안 함
        if (leftIsNoData && rightIsNoData) {
            Log.d(TAG, "[AUTO-COLLECT] 양쪽 모두 NoData - API 전송 건너뜀")
            logManager.logServiceEvent("자동 수집 완료", "양쪽 NoData")
            finishAutoCollection(false)
            return
        }

        Log.d(TAG, "[AUTO-COLLECT] API 전송 시작 - $resultMessage")

        // 측정 완료 후 한 번만 API 전송
        sendHexDataToApi()
    }

    /**
     * NoData sides are passed as null. finishAutoCollection runs inside the upload callback, so
     * the wake lock and the auto-measuring flag stay on until the server answers; elapsedTime
     * measures that round trip.
     */
    private fun sendHexDataToApi() {
        val startTime = System.currentTimeMillis()

        // NoData인 신발은 null로 전송
        val actualLeftData = if (leftIsNoData) null else leftHexData
        val actualRightData = if (rightIsNoData) null else rightHexData

        val leftSize = if (leftIsNoData) "NoData" else "${actualLeftData?.length}바이트"
        val rightSize = if (rightIsNoData) "NoData" else "${actualRightData?.length}바이트"

        Log.d(TAG, "[AUTO-COLLECT] API Hex 데이터 전송 시작")
        Log.d(TAG, "[AUTO-COLLECT] 왼쪽: $leftSize, 오른쪽: $rightSize")

        apiManager.sendSensorHexData(actualLeftData, actualRightData, false) { success ->
            val elapsedTime = System.currentTimeMillis() - startTime
            if (success) {
                Log.d(TAG, "[AUTO-COLLECT] API 전송 성공! - 소요시간: ${elapsedTime}ms")
                // The left check wins first. Both flags cannot be true here, because
                // handleCollectionResult returns early in that case.
                val message = when {
                    leftIsNoData -> "성공 (오른쪽만)"
                    rightIsNoData -> "성공 (왼쪽만)"
                    else -> "성공"
                }
                logManager.logServiceEvent("자동 수집 완료", message)
            } else {
                Log.e(TAG, "[AUTO-COLLECT] API 전송 실패 - 소요시간: ${elapsedTime}ms")
                val message = when {
                    leftIsNoData -> "API 전송 실패 (오른쪽만 전송 시도)"
                    rightIsNoData -> "API 전송 실패 (왼쪽만 전송 시도)"
                    else -> "API 전송 실패"
                }
                logManager.logServiceEvent("자동 수집 완료", message)
            }
            finishAutoCollection(success)
        }
    }

    /**
     * Fires on collectionHandler 30_000 ms later and first checks isAutoMeasuring, doing nothing
     * if finishAutoCollection already ran. Otherwise it logs each side as its size, NoData or
     * "미수신" (no reply) and ends the cycle as failed.
     */
    private fun startCollectionTimeout() {
        collectionTimeoutRunnable = Runnable {
            // 타임아웃 발생 시 수집 상태 확인
            if (!bleManager.isAutoMeasuring()) {
                Log.d(TAG, "[AUTO-COLLECT] 타임아웃 무시 - 이미 수집 종료")
                return@Runnable
            }

            Log.e(TAG, "[AUTO-COLLECT] 수집 타임아웃 - 30초 내 응답 없음")
            val leftStatus = if (hasReceivedLeftResponse) {
                if (leftIsNoData) "NoData" else "${leftHexData?.length ?: 0}바이트"
            } else {
                "미수신"
            }
            val rightStatus = if (hasReceivedRightResponse) {
                if (rightIsNoData) "NoData" else "${rightHexData?.length ?: 0}바이트"
            } else {
                "미수신"
            }
            logManager.logServiceEvent("자동 수집 타임아웃", "왼쪽: $leftStatus, 오른쪽: $rightStatus")
            finishAutoCollection(false)
        }
        collectionHandler?.postDelayed(collectionTimeoutRunnable!!, 30000L)
        Log.d(TAG, "[AUTO-COLLECT] 수집 타임아웃 설정 - 30초")
    }

    private fun cancelCollectionTimeout() {
        collectionTimeoutRunnable?.let {
            collectionHandler?.removeCallbacks(it)
            Log.d(TAG, "[AUTO-COLLECT] 수집 타임아웃 취소")
        }
        // Nulled even when nothing was pending, so a later cancel finds nothing to remove.
        collectionTimeoutRunnable = null
    }
    
    /**
     * Called at the start of each cycle and from finishAutoCollection, so one cycle's replies do
     * not carry into the next.
     */
    private fun resetCollectionData() {
        leftHexData = null
        rightHexData = null
        hasReceivedLeftResponse = false
        hasReceivedRightResponse = false
        // 데이터 타입 초기화
        leftIsNoData = false
        rightIsNoData = false
    }

    /**
     * Common end of a cycle once executeCollection has begun it. It clears the data and the
     * timeout, then turns auto-measuring off so further replies are ignored. Next it resets each
     * still-connected shoe to CONNECTED and finally releases the wake lock, leaving the
     * connections open.
     */
    private fun finishAutoCollection(success: Boolean) {
        Log.d(TAG, "[AUTO-COLLECT] 자동 수집 완료 처리 - 성공: $success")

        // 데이터 초기화
        resetCollectionData()

        // 타임아웃 취소
        cancelCollectionTimeout()

        // 명시적으로 자동 수집 모드 종료
        bleManager.setAutoMeasuring(false)

        // 기기 상태를 CONNECTED로 복구 (다음 자동 수집을 위해)
        if (bleManager.isLeftConnected()) {
            Log.d(TAG, "[SERVICE] 왼쪽 신발 상태를 CONNECTED로 복구")
            bleManager.updateDeviceStatus(DeviceType.LEFT, DeviceStatus.CONNECTED)
        }
        if (bleManager.isRightConnected()) {
            Log.d(TAG, "[SERVICE] 오른쪽 신발 상태를 CONNECTED로 복구")
            bleManager.updateDeviceStatus(DeviceType.RIGHT, DeviceStatus.CONNECTED)
        }

        // WakeLock 해제 (자동 수집 완료)
        releaseCollectionWakeLock()

        // 블루투스 연결은 유지 (다음 수집을 위해)
    }

    /**
     * Always false, so the quiet-hour checks in shouldRunAutoCollection and
     * shouldRunLocationTracking never block a run.
     */
    private fun isQuietHours(): Boolean {
        return false // 현재는 방해금지 시간 비활성화
    }
}

/**
 * Formats each byte as two uppercase hex digits with no separator, showing negative bytes
 * unsigned. For example, byteArrayOf(10, -1) gives "0AFF".
 */
fun ByteArray.toHexString(): String {
    return joinToString("") { "%02X".format(it) }
}
