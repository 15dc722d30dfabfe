package com.velrilin.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.velrilin.ApiManager
import com.velrilin.BluetoothCallback
import com.velrilin.LogManager

/**
 * BLE 디바이스 관리자
 * 양쪽 신발의 BLE 연결을 통합 관리
 */
class BLEManager private constructor(
    private val context: Context,
    private var callback: BluetoothCallback
) {
    private val TAG = "[BLE-COMM] BLEManager"

    // 싱글톤 패턴
    companion object {
        /**
         * Volatile together with the synchronized re-check keeps two threads from creating two
         * instances.
         */
        @Volatile private var INSTANCE: BLEManager? = null

        /**
         * Only the first call creates the instance. Later calls return it and ignore their context
         * and callback; use setMainCallback to replace the callback.
         */
        fun getInstance(context: Context, callback: BluetoothCallback): BLEManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: BLEManager(context, callback).also { INSTANCE = it }
            }
        }
    }

    // 기기 객체
    var leftDevice: BLEDevice? = null
        private set

    var rightDevice: BLEDevice? = null
        private set

    // 연결 상태
    private var isLeftConnected = false
    private var isRightConnected = false

    // 자동 측정 상태 플래그
    @Volatile
    private var isAutoMeasuring = false

    // 웹뷰 작업 진행 상태 (동시 실행 방지용)
    @Volatile  
    private var isWebViewWorking = false

    // 타이머 데이터 수집 진행 여부
    private var isCurrentlyTimerCollection = false

    fun isAutoMeasuring(): Boolean = isAutoMeasuring

    /**
     * This replaces only the main callback. serviceCallback is set separately with
     * setServiceCallback.
     */
    fun setMainCallback(newCallback: BluetoothCallback) {
        this.callback = newCallback
    }

    /**
     * 자동 수집 상태 설정
     */
    fun setAutoMeasuring(measuring: Boolean): Boolean {
        // This shares the lock on this with startWebViewWork, so auto measuring and WebView work
        // cannot both be switched on. Turning auto measuring off is always accepted.
        synchronized(this) {
            if (measuring && isWebViewWorking) {
                Log.w(TAG, "[WORK] 웹뷰 작업 진행 중 - 자동 수집 차단")
                return false
            }
            isAutoMeasuring = measuring
            Log.d(TAG, "[WORK] 자동 수집 상태: $measuring")
            return true
        }
    }

    /**
     * 웹뷰 작업 시작 (자동수집 진행 중이면 차단)
     */
    fun startWebViewWork(workType: String): Boolean {
        // This is the mirror of setAutoMeasuring. WebView work is refused while auto measuring is
        // true.
        synchronized(this) {
            if (isAutoMeasuring) {
                Log.w(TAG, "[WORK] 자동 수집 진행 중 - $workType 차단")
                return false
            }
            isWebViewWorking = true
            Log.d(TAG, "[WORK] 웹뷰 작업 시작: $workType")
            return true
        }
    }

    /**
     * 웹뷰 작업 완료 (플래그 해제)
     */
    fun finishWork() {
        // This runs without the lock. It also clears the timer-collection flag, which changes how
        // the next complete hex data is routed.
        isWebViewWorking = false


        // 자동 수집 시나리오 정리 (예: 타이머 데이터 수집 중이었다면)
        if (isCurrentlyTimerCollection) {
            isCurrentlyTimerCollection = false
        }
        Log.d(TAG, "[WORK] 작업 완료")
    }


    // 실제 하드웨어 연결 상태 확인
    fun isLeftConnected(): Boolean {
        // This check reads the real link state and overwrites the cached flag when the two differ.
        // Any value assigned to isLeftConnected by hand is replaced on the next call.
        val actualConnected = leftDevice?.isConnected() == true
        // 플래그와 실제 상태 동기화
        if (actualConnected != isLeftConnected) {
            Log.w(TAG, "[CONNECTION_CHECK] 왼쪽 신발 상태 불일치 - 플래그: $isLeftConnected, 실제: $actualConnected")
            isLeftConnected = actualConnected
        }
        return actualConnected
    }

    fun isRightConnected(): Boolean {
        val actualConnected = rightDevice?.isConnected() == true
        // 플래그와 실제 상태 동기화
        if (actualConnected != isRightConnected) {
            Log.w(TAG, "[CONNECTION_CHECK] 오른쪽 신발 상태 불일치 - 플래그: $isRightConnected, 실제: $actualConnected")
            isRightConnected = actualConnected
        }
        return actualConnected
    }

    // 블루투스 설정
    private val bluetoothAdapter by lazy {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothManager.adapter
    }

    // 자동 스캔 및 연결 타이머
    private val scanHandler = Handler(Looper.getMainLooper())

    // 자동 스캔 설정
    private val SCAN_PERIOD = 10000L // 10초 스캔 시도
    private val CONNECTION_TIMEOUT = 30000L // 30초 타임아웃
    private val RETRY_DELAY = 2000L // 2초 재시도 간격
    /**
     * This value is sent as the total in onConnectionAttempt and used as the failure threshold.
     * With 1, the first failure already reaches the limit.
     */
    private val MAX_CONNECT_ATTEMPTS = 1  // 연결 검증 실패 시에도 최대 한 번만 시도

    /**
     * The runnable is kept so the finalize paths can cancel it before it fires onScanComplete.
     */
    private var connectionTimeoutRunnable: Runnable? = null // 정지 가능한 타임아웃 Runnable

    // 스캔 관련 변수
    private var leftMacAddress = ""
    /**
     * An empty address means that side is not requested. Most checks below gate on isNotEmpty.
     */
    private var rightMacAddress = ""
    private var currentConnectAttempt = 0
    private var connectionCompleteCallback: ((Boolean) -> Unit)? = null
    private var leftConnectFailCount = 0
    private var rightConnectFailCount = 0
    private var isScanning = false
    // The scan has ended when the connection phase starts; this flag covers the phase until its result.
    private var isConnectionPhase = false
    private var currentIsStandard = false // 표준측정 여부

    // 스캔된 장치 추적
    private val scannedDevices = mutableSetOf<String>()
    /**
     * Keyed by MAC; only the two target addresses are ever stored.
     */
    private val discoveredDevices = mutableMapOf<String, BluetoothDevice>()
    /**
     * Sides with a connect issued in the connection phase; cleared at the start of each attempt.
     */
    private val connectingDevices = mutableSetOf<DeviceType>()
    /**
     * When true, CONNECTED events no longer call checkBothConnected.
     */
    private var isScanComplete = false

    // BLE 스캔 콜백
    private val scanCallback = object : ScanCallback() {
        // Each address is handled on its first sighting only. Matching is exact string equality
        // with BluetoothDevice.address, so requested MACs must use the same letter case.
        // Non-target addresses still land in scannedDevices for the failure log.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            val deviceName = device.name
            val deviceAddress = device.address


            // 디바이스 추가 로직
            if (deviceAddress !in scannedDevices) {
                scannedDevices.add(deviceAddress)

                // 목표 장치 확인
                when (deviceAddress) {
                    leftMacAddress -> {
                        discoveredDevices[leftMacAddress] = device
                    }
                    rightMacAddress -> {
                        discoveredDevices[rightMacAddress] = device
                    }
                }
            }
        }

        // Only requested sides that are not yet connected are counted as failed.
        // finalizeScanFailure then cancels the timeout, invokes the completion callback with false
        // and clears isScanning.
        override fun onScanFailed(errorCode: Int) {
            val errorMessage = when (errorCode) {
                SCAN_FAILED_ALREADY_STARTED -> "이미 스캔이 시작됨"
                SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> "앱 등록 실패"
                SCAN_FAILED_INTERNAL_ERROR -> "내부 오류"
                SCAN_FAILED_FEATURE_UNSUPPORTED -> "지원하지 않는 기능"
                else -> "알 수 없는 오류: $errorCode"
            }
            Log.e(TAG, "[SCAN] 스캔 실패: $errorMessage")

            // 연결되지 않은 신발만 FAILED 처리
            if (leftMacAddress.isNotEmpty() && !isLeftConnected) {
                onConnectionFailed(DeviceType.LEFT)
            }
            if (rightMacAddress.isNotEmpty() && !isRightConnected) {
                onConnectionFailed(DeviceType.RIGHT)
            }

            callback.onError("블루투스 스캔 실패: 오류 코드 $errorCode")

            // 스캔 실패 시 단순 FAILED 처리
            handleScanFailure()
        }

        // Same rules as onScanResult. Batches are delivered only when a report delay is set, and
        // the settings used here do not set one.
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach { result ->
                val device = result.device
                val deviceAddress = device.address

                if (deviceAddress !in scannedDevices) {
                    scannedDevices.add(deviceAddress)

                    when (deviceAddress) {
                        leftMacAddress -> {
                            discoveredDevices[leftMacAddress] = device

                        }
                        rightMacAddress -> {
                            discoveredDevices[rightMacAddress] = device

                        }
                    }
                }
            }
        }
    }

    /**
     * 디바이스 상태 업데이트
     */
    fun updateDeviceStatus(deviceType: DeviceType, status: DeviceStatus) {
        // The main callback is notified even when no device object exists for that side.
        Log.d(TAG, "[BLE] ${deviceType.name} 상태 업데이트: $status")

        when (deviceType) {
            DeviceType.LEFT -> {
                leftDevice?.setStatus(status)
                callback.onDeviceStatusChanged(deviceType, status)
            }
            DeviceType.RIGHT -> {
                rightDevice?.setStatus(status)
                callback.onDeviceStatusChanged(deviceType, status)
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun connectShoes(leftMac: String, rightMac: String, onComplete: ((Boolean) -> Unit)? = null) {
        Log.d(TAG, "[CONNECT] 연결 요청 - 왼쪽: $leftMac, 오른쪽: $rightMac")

        // 시스템에 연결된 블루투스 기기 목록 확인
        try {
            // This listing is diagnostic only; any failure is logged and the connect continues.
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager
            val connectedDevices = bluetoothManager.getConnectedDevices(android.bluetooth.BluetoothProfile.GATT)

            Log.d(TAG, "[CONNECT] ========== 시스템 BLE 연결 목록 ==========")
            if (connectedDevices.isEmpty()) {
                Log.d(TAG, "[CONNECT] 현재 시스템에 연결된 BLE 기기 없음")
            } else {
                Log.d(TAG, "[CONNECT] 연결된 BLE 기기 ${connectedDevices.size}개 발견:")
                connectedDevices.forEachIndexed { index, device ->
                    val deviceName = device.name ?: "알 수 없음"
                    Log.d(TAG, "[CONNECT] ${index + 1}. MAC: ${device.address}, 이름: $deviceName")

                    // 요청하는 신발과 동일한지 체크
                    if (device.address == leftMac) {
                        Log.w(TAG, "[CONNECT] ⚠️ 왼쪽 신발($leftMac)이 이미 시스템에 연결되어 있음!")
                    } else if (device.address == rightMac) {
                        Log.w(TAG, "[CONNECT] ⚠️ 오른쪽 신발($rightMac)이 이미 시스템에 연결되어 있음!")
                    }
                }
            }
            Log.d(TAG, "[CONNECT] ==========================================")
        } catch (e: SecurityException) {
            Log.e(TAG, "[CONNECT] 시스템 연결 목록 확인 실패 - 권한 부족: ${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "[CONNECT] 시스템 연결 목록 확인 실패: ${e.message}")
        }

        // BLE 연결 요청 시작 로깅
        val maskedLeft = if (leftMac.length > 4) {
            "XX:XX:XX:XX:" + leftMac.takeLast(5)
        } else leftMac
        // The mask keeps the last five characters, e.g. AA:BB:CC:DD:EE:FF becomes
        // XX:XX:XX:XX:EE:FF.
        val maskedRight = if (rightMac.length > 4) {
            "XX:XX:XX:XX:" + rightMac.takeLast(5)
        } else rightMac

        LogManager.getInstance(context).logBluetoothEvent("BLE 연결 시작", "왼쪽: $maskedLeft, 오른쪽: $maskedRight")

        // isScanning stays true from a successful startScan until a finalize path or stopScan, and
        // isConnectionPhase from then until the result. A second request gets false at once and
        // leaves the running one untouched.
        if (isScanning || isConnectionPhase) {
            Log.w(TAG, "[CONNECT] 이미 스캔 진행 중 - 중복 연결 요청 무시")
            onComplete?.invoke(false)
            return
        }

        connectionCompleteCallback = onComplete
        currentConnectAttempt = 0

        // 연결 실패 카운터 초기화
        leftConnectFailCount = 0
        rightConnectFailCount = 0

        // 기존 연결이 있다면 먼저 해제
        val isNewLeft = leftMac != leftMacAddress && leftMacAddress.isNotEmpty()
        // A side counts as new only when a previous address existed and differs. On the first
        // call, with empty addresses, nothing is disconnected.
        val isNewRight = rightMac != rightMacAddress && rightMacAddress.isNotEmpty()

        // 기기가 변경되었다면 기존 연결 해제
        if (isNewLeft || isNewRight) {
            Log.w(TAG, "[CONNECT] 새로운 디바이스 감지 - 기존 연결 해제")

            // 새로운 왼쪽 신발 요청시 기존 왼쪽 신발 연결 해제
            if (isNewLeft && leftDevice != null) {
                Log.d(TAG, "[CONNECT] 기존 왼쪽 신발 연결 해제")
                disconnect(DeviceType.LEFT)
                leftDevice = null
                isLeftConnected = false
            }

            // 새로운 오른쪽 신발 요청시 기존 오른쪽 신발 연결 해제
            if (isNewRight && rightDevice != null) {
                Log.d(TAG, "[CONNECT] 기존 오른쪽 신발 연결 해제")
                disconnect(DeviceType.RIGHT)
                rightDevice = null
                isRightConnected = false
            }
        }

        leftMacAddress = leftMac
        rightMacAddress = rightMac

        // 실제 하드웨어 연결 상태 확인
        val isLeftAlreadyConnected = isLeftConnected()
        // Both calls also resync the cached flags from the devices.
        val isRightAlreadyConnected = isRightConnected()

        Log.d(TAG, "[CONNECT] 현재 연결 상태 확인 - 왼쪽: $isLeftAlreadyConnected, 오른쪽: $isRightAlreadyConnected")

        // 두 쪽 모두 이미 연결되어 있다면 바로 완료 처리
        if (isLeftAlreadyConnected && isRightAlreadyConnected) {
            Log.d(TAG, "[CONNECT] 이미 양쪽 모두 연결되어 있음 - 스캔하지 않음")
            onComplete?.invoke(true)
            return
        }

        // 부분 연결 상태 처리: 연결되지 않은 기기 객체는 해제 후 스캔 시작
        if (!isLeftAlreadyConnected && leftDevice != null) {
            Log.d(TAG, "[CONNECT] 왼쪽 신발 연결 상태 불량 - 해제 후 재연결")
            // disconnect also nulls leftDevice, so connectDevice later builds a fresh BLEDevice.
            disconnect(DeviceType.LEFT)
        }
        if (!isRightAlreadyConnected && rightDevice != null) {
            Log.d(TAG, "[CONNECT] 오른쪽 신발 연결 상태 불량 - 해제 후 재연결")
            disconnect(DeviceType.RIGHT)
        }

        // BLE 스캔 시작
        startConnectionAttempt()
    }

    /**
     * 선택적 연결
     * 이미 연결된 기기는 스킵하고, 연결이 필요한 기기만 연결
     */
    @SuppressLint("MissingPermission")
    fun connectShoesSelectively(leftMac: String, rightMac: String, onComplete: ((Boolean) -> Unit)? = null) {
        Log.d(TAG, "[CONNECT] 선택적 연결 요청 - 왼쪽: ${if (leftMac.isNotEmpty()) leftMac else "연결 불필요"}, 오른쪽: ${if (rightMac.isNotEmpty()) rightMac else "연결 불필요"}")

        if (isScanning || isConnectionPhase) {
            Log.w(TAG, "[CONNECT] 이미 스캔 진행 중 - 중복 연결 요청 무시")
            onComplete?.invoke(false)
            return
        }

        // 연결이 필요한 신발만 확인
        val needsLeftConnect = leftMac.isNotEmpty()
        val needsRightConnect = rightMac.isNotEmpty()

        val isLeftAlreadyConnected = isLeftConnected()
        val isRightAlreadyConnected = isRightConnected()

        val actuallyNeedLeftConnect = needsLeftConnect && !isLeftAlreadyConnected
        // A side needs a connect only when its MAC is given and it is not already linked.
        val actuallyNeedRightConnect = needsRightConnect && !isRightAlreadyConnected

        Log.d(TAG, "[CONNECT] 연결 필요 상태 - 왼쪽: $actuallyNeedLeftConnect, 오른쪽: $actuallyNeedRightConnect")

        // 모든 필요한 기기가 이미 연결되어 있으면 바로 완료
        if (!actuallyNeedLeftConnect && !actuallyNeedRightConnect) {
            Log.d(TAG, "[CONNECT] 모든 필요한 기기가 이미 연결됨")
            onComplete?.invoke(true)
            return
        }

        // 콜백 설정
        connectionCompleteCallback = onComplete
        currentConnectAttempt = 0

        // 연결 실패 카운터 초기화
        leftConnectFailCount = 0
        rightConnectFailCount = 0

        // 연결이 필요한 신발만 설정
        leftMacAddress = if (actuallyNeedLeftConnect) leftMac else ""
        // Blanking the address of an already-connected side keeps the scan and connect steps from
        // touching it.
        rightMacAddress = if (actuallyNeedRightConnect) rightMac else ""

        // 이미 연결된 기기는 성공으로 마킹
        // actuallyNeedX가 false이면 이미 연결됨 상태
        isLeftConnected = !actuallyNeedLeftConnect
        // A side that needs no connect is marked connected here, including a side that was not
        // requested at all (empty MAC). The next isLeftConnected()/isRightConnected() call resyncs
        // the flag from the device.
        isRightConnected = !actuallyNeedRightConnect

        // 연결 시도 시작
        startConnectionAttempt()
    }

    /**
     * 연결 시도 시작
     */
    private fun startConnectionAttempt() {
        // Fixed at 1, so clients always see attempt 1 of MAX_CONNECT_ATTEMPTS.
        currentConnectAttempt = 1  // 항상 1로 고정 (재시도 없음)
        Log.d(TAG, "[BLE] 스캔 시작 (20초, 재시도 없음)")

        // 스캔 상태 초기화 (중복 방지)
        discoveredDevices.clear()
        // Results from an earlier attempt must not count as found in this one.
        scannedDevices.clear()
        isScanComplete = false
        connectingDevices.clear()

        // 스캔 시작 시 스캔 중 상태로 설정
        if (leftMacAddress.isNotEmpty() && !isLeftConnected) {
            callback.onDeviceStatusChanged(DeviceType.LEFT, DeviceStatus.SCANNING)
        } else if (isLeftConnected) {
            Log.d(TAG, "[SCAN] 왼쪽 신발 이미 연결됨 - SCANNING 상태 전송 생략")
        }
        if (rightMacAddress.isNotEmpty() && !isRightConnected) {
            callback.onDeviceStatusChanged(DeviceType.RIGHT, DeviceStatus.SCANNING)
        } else if (isRightConnected) {
            Log.d(TAG, "[SCAN] 오른쪽 신발 이미 연결됨 - SCANNING 상태 전송 생략")
        }

        sendConnectionAttemptStatus()
        // The timeout is armed before startScan. If startScan returns early (no adapter or no LE
        // scanner), onScanComplete still runs after SCAN_PERIOD, so the completion callback is
        // still reached.
        setupConnectionTimeout()
        startScan()
    }

    /**
     * 연결 시도 상태를 클라이언트에 전송
     */
    private fun sendConnectionAttemptStatus() {
        callback.onConnectionAttempt(currentConnectAttempt, MAX_CONNECT_ATTEMPTS)
    }

    /**
     * 스캔 타임아웃 설정 (재시도 없음)
     */
    private fun setupConnectionTimeout() {
        // This keeps at most one scan timeout pending.
        connectionTimeoutRunnable?.let { scanHandler.removeCallbacks(it) }

        // After SCAN_PERIOD (10 s) the scan is stopped and the found sides are evaluated.
        connectionTimeoutRunnable = Runnable {
            stopScan()
            onScanComplete()  // 스캔 완료 처리
        }.also {
            scanHandler.postDelayed(it, SCAN_PERIOD)
        }
    }

    /**
     * 스캔 완료 처리
     */
    private fun onScanComplete() {
        // 이미 연결된 기기 확인
        val leftAlreadyConnected = isLeftConnected() && leftMacAddress.isNotEmpty()
        val rightAlreadyConnected = isRightConnected() && rightMacAddress.isNotEmpty()

        // 검증 조건 및 연결 상태 전송
        val leftReady = leftMacAddress.isEmpty() || discoveredDevices.containsKey(leftMacAddress) || leftAlreadyConnected
        // A side is ready if it is not requested (empty address), was seen in this scan or is
        // already linked.
        val rightReady = rightMacAddress.isEmpty() || discoveredDevices.containsKey(rightMacAddress) || rightAlreadyConnected

        Log.d(TAG, "[BLE] 스캔 완료 - L:${if(leftReady) "O" else "X"}${if(leftAlreadyConnected) "(연결됨)" else ""}, R:${if(rightReady) "O" else "X"}${if(rightAlreadyConnected) "(연결됨)" else ""} (총 ${scannedDevices.size}개)")

        // This is set before the connection phase starts. CONNECTED callbacks that arrive
        // afterwards skip checkBothConnected, and the 5-second timers decide the result instead.
        isScanComplete = true

        // 왼쪽 신발 상태 전송 (이미 연결된 경우엔 추가 상태 전송 불필요)
        if (leftMacAddress.isNotEmpty()) {
            if (leftAlreadyConnected) {
                // 이미 연결된 상태라면 CONNECTED 상태를 유지 (추가 전송 불필요)
                Log.d(TAG, "[BLE] 왼쪽 신발 이미 연결됨 - 상태 유지")
            } else {
                val status = if (leftReady) DeviceStatus.FOUND else DeviceStatus.NOT_FOUND
                callback.onDeviceStatusChanged(DeviceType.LEFT, status)
            }
        }

        // 오른쪽 신발 상태 전송 (이미 연결된 경우엔 추가 상태 전송 불필요)
        if (rightMacAddress.isNotEmpty()) {
            if (rightAlreadyConnected) {
                // 이미 연결된 상태라면 CONNECTED 상태를 유지 (추가 전송 불필요)
                Log.d(TAG, "[BLE] 오른쪽 신발 이미 연결됨 - 상태 유지")
            } else {
                val status = if (rightReady) DeviceStatus.FOUND else DeviceStatus.NOT_FOUND
                callback.onDeviceStatusChanged(DeviceType.RIGHT, status)
            }
        }

        // Both sides must be ready; if one is missing, the whole attempt fails without connecting
        // the other.
        if (leftReady && rightReady) {
            Log.d(TAG, "[BLE] 양쪽 모두 준비됨 → 연결 단계 진행")
            startConnectionPhase()
        } else {
            val missingDevices = mutableListOf<String>()
            if (!leftReady && leftMacAddress.isNotEmpty()) missingDevices.add("왼쪽")
            if (!rightReady && rightMacAddress.isNotEmpty()) missingDevices.add("오른쪽")
            Log.d(TAG, "[BLE] 탐색 실패: ${missingDevices.joinToString(", ")} 미발견")
            // The scan log is sent before the completion callback reports false.
            sendScanResultsToServer()
            finalizeScanFailure()  // 한쪽만 발견되어도 실패 처리
        }
    }

    /**
     * 연결 단계 시작 (연결 후 5초 뒤 결과 확인)
     */
    private fun startConnectionPhase() {
        isConnectionPhase = true
        // 이미 연결된 기기 확인
        val alreadyConnectedLeft = isLeftConnected()
        val alreadyConnectedRight = isRightConnected()

        // 발견된 장치는 항상 연결 시도 (특정 기기 선택 없음)
        // 이미 연결된 기기는 연결하지 않고 검증에만 사용
        // 왼쪽 신발 연결 (이미 연결되어 있지 않은 경우에만)
        if (!alreadyConnectedLeft) {
            // Only a side seen in the scan gets a connect; a missing entry is skipped silently.
            discoveredDevices[leftMacAddress]?.let { device ->
                Log.d(TAG, "[CONNECT] 왼쪽 신발 연결 시도")
                connectingDevices.add(DeviceType.LEFT)
                connectDevice(device, DeviceType.LEFT)
            }
        } else {
            Log.d(TAG, "[CONNECT] 왼쪽 신발 이미 연결됨 - 연결 시도 생략")
            isLeftConnected = true
        }

        // 오른쪽 신발 연결 (이미 연결되어 있지 않은 경우에만)
        if (!alreadyConnectedRight) {
            discoveredDevices[rightMacAddress]?.let { device ->
                Log.d(TAG, "[CONNECT] 오른쪽 신발 연결 시도")
                connectingDevices.add(DeviceType.RIGHT)
                connectDevice(device, DeviceType.RIGHT)
            }
        } else {
            Log.d(TAG, "[CONNECT] 오른쪽 신발 이미 연결됨 - 연결 시도 생략")
            isRightConnected = true
        }

        // 연결 결과 확인을 위한 타이머 (5초 후)
        scanHandler.postDelayed({
            // This runs 5 s after the connect requests, whether or not every status callback has
            // arrived.
            checkConnectionResults()
        }, 5000L)
    }

    /**
     * 연결 결과 확인 및 부분 재시도
     */
    private fun checkConnectionResults() {
        Log.d(TAG, "[BLE] 연결 결과 - L:${if(isLeftConnected) "O" else "X"}, R:${if(isRightConnected) "O" else "X"}")

        // 부분 재시도: 발견된 기기 중 연결 실패한 것만 1회 재시도
        val needRetryLeft = discoveredDevices.containsKey(leftMacAddress) && !isLeftConnected
        // Only sides that were found can be retried; a side never seen in the scan fails without a
        // retry.
        val needRetryRight = discoveredDevices.containsKey(rightMacAddress) && !isRightConnected

        // Here one connected side counts as success. The scan phase above instead requires every
        // requested side to be found before any connect is tried.
        if (!needRetryLeft && !needRetryRight) {
            // 재시도 불필요 - 최종 결과 확인
            isConnectionPhase = false
            if (isLeftConnected || isRightConnected) {
                Log.d(TAG, "[BLE] 연결 성공")
                connectionCompleteCallback?.invoke(true)
            } else {
                Log.e(TAG, "[BLE] 연결 실패")
                finalizeConnectionFailure()
            }
            return
        }

        // 재시도 상태 업데이트
        if (needRetryLeft) {
            callback.onDeviceStatusChanged(DeviceType.LEFT, DeviceStatus.RETRYING)
        }
        if (needRetryRight) {
            callback.onDeviceStatusChanged(DeviceType.RIGHT, DeviceStatus.RETRYING)
        }

        Log.d(TAG, "[BLE] 재연결 필요 → 5초 후 재시도")

        // Timeline from the start of the connection phase: the first check runs at 5 s, retries at
        // 10 s, and the final verdict at 15 s. Adding the 10 s scan, a full attempt takes about 25
        // s.
        retryFailedConnections()
    }

    /**
     * 연결 실패한 기기 재연결 후 최종 결과 확인
     */
    private fun retryFailedConnections() {
        // 5초 후 재시도 (연결 안정화 대기)
        scanHandler.postDelayed({
            // containsKey just above guarantees the key on this handler thread, and the map holds
            // non-null values, so !! does not throw here.
            if (!isLeftConnected && discoveredDevices.containsKey(leftMacAddress)) {
                val leftDevice = discoveredDevices[leftMacAddress]!!
                // connectDevice reuses the existing BLEDevice for this side when one is still set.
                connectDevice(leftDevice, DeviceType.LEFT)
            }

            if (!isRightConnected && discoveredDevices.containsKey(rightMacAddress)) {
                val rightDevice = discoveredDevices[rightMacAddress]!!
                connectDevice(rightDevice, DeviceType.RIGHT)
            }

            // 최종 결과 확인 (5초 후)
            scanHandler.postDelayed({
                Log.d(TAG, "[BLE] 최종 결과 - L:${if(isLeftConnected) "O" else "X"}, R:${if(isRightConnected) "O" else "X"}")
                isConnectionPhase = false

                if (isLeftConnected || isRightConnected) {
                    connectionCompleteCallback?.invoke(true)
                } else {
                    finalizeConnectionFailure()
                }
            }, 5000L)
        }, 5000L)
    }

    /**
     * 스캔 관련 헬퍼 메서드들
     */
    private fun handleScanFailure() {
        Log.e(TAG, "[BLE] 스캔 오류")
        // 스캔 실패는 단순히 FAILED 처리만 함
        finalizeScanFailure()
    }

    /**
     * 스캔 실패 최종 처리 (재시도 없음)
     */
    private fun finalizeScanFailure() {
        Log.e(TAG, "[SCAN] 탐색 실패 처리 - 재시도 없음")
        // The timeout is cancelled so it cannot run onScanComplete a second time.
        connectionTimeoutRunnable?.let { scanHandler.removeCallbacks(it) }
        connectionTimeoutRunnable = null

        // 실패 원인 로그 상세화
        val failureReason = when {
            // The reasons are checked in this order and are only logged. A selective connect with
            // one address blanked reports INVALID_MAC_ADDRESS.
            !hasBluetoothPermission() -> "PERMISSION_DENIED"
            !isBluetoothEnabled() -> "BLUETOOTH_DISABLED"
            leftMacAddress.isEmpty() || rightMacAddress.isEmpty() -> "INVALID_MAC_ADDRESS"
            else -> "DEVICE_NOT_FOUND"
        }
        Log.w(TAG, "[SCAN] 탐색 실패 원인: $failureReason")

        // 스캔 실패는 단순 FAILED 처리
        connectionCompleteCallback?.invoke(false)
        currentConnectAttempt = 0
        isScanning = false
    }

    /**
     * 연결 실패 최종 처리
     */
    private fun finalizeConnectionFailure() {
        Log.e(TAG, "[CONNECT] 연결 실패 처리 (연결 시도 후)")

        connectionTimeoutRunnable?.let { scanHandler.removeCallbacks(it) }
        connectionTimeoutRunnable = null

        // 연결 단계 실패 알림
        callback.onConnectionFailed("CONNECTION_FAILED", currentConnectAttempt)
        // The completion callback is not cleared here.
        connectionCompleteCallback?.invoke(false)

        // 상태 초기화
        currentConnectAttempt = 0
        isScanning = false
    }

    /**
     * 스캔 결과를 서버에 전송
     */
    private fun sendScanResultsToServer() {
        try {
            val logManager = LogManager.getInstance(context)

            // 스캔된 장치 목록 생성
            val discoveredDevicesList = scannedDevices.joinToString(", ")

            // Requested addresses are cut to their last five characters, while the found list
            // carries the full address of every scanned device.
            logManager.logBluetoothEvent("연결 실패 - 스캔 결과", "요청: L=${leftMacAddress.takeLast(5)}, R=${rightMacAddress.takeLast(5)} | 발견(${scannedDevices.size}개): $discoveredDevicesList")
        } catch (e: Exception) {
            Log.e(TAG, "[SERVER] 스캔 결과 서버 전송 실패: ${e.message}")
        }
    }

    /**
     * 권한 및 블루투스 상태 확인
     */
    private fun hasBluetoothPermission(): Boolean {
        // Below API 31 this always returns true.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // API 31+ (Android 12+) - BLUETOOTH_SCAN, BLUETOOTH_CONNECT 권한 필요
            androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_SCAN) == android.content.pm.PackageManager.PERMISSION_GRANTED &&
            androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) == android.content.pm.PackageManager.PERMISSION_GRANTED
        } else {
            // API 31 미만 - 여기서는 확인하지 않음
            true
        }
    }

    private fun isBluetoothEnabled(): Boolean {
        // A device without an adapter counts as disabled.
        return bluetoothAdapter?.isEnabled == true
    }



    /**
     * BLE 스캔 시작 (자동)
     */
    @SuppressLint("MissingPermission")
    private fun startScan() {
        Log.d(TAG, "[SCAN] 스캔 시작 함수 호출")

        if (isScanning) {
            Log.d(TAG, "[SCAN] 이미 스캔 중이므로 무시")
            return
        }

        // 스캔 목록 초기화
        scannedDevices.clear()

        // 블루투스 어댑터 상태 확인
        if (bluetoothAdapter == null) {
            // This returns without setting isScanning, so the pending timeout later finds nothing
            // to stop and goes straight to evaluation.
            Log.e(TAG, "[SCAN] 블루투스 어댑터가 null입니다")
            callback.onError("블루투스 어댑터를 사용할 수 없습니다")
            return
        }

        // BLE 스캐너 확인
        val scanner = bluetoothAdapter?.bluetoothLeScanner
        if (scanner == null) {
            Log.e(TAG, "[SCAN] 블루투스 LE 스캐너가 null입니다")
            callback.onError("블루투스 LE 스캐너를 사용할 수 없습니다")
            return
        }

        // 스캔 필터 및 설정
        val scanFilters = mutableListOf<android.bluetooth.le.ScanFilter>()
        // 모든 장치 스캔을 위해 빈 필터 사용
        val filter = android.bluetooth.le.ScanFilter.Builder().build()
        // An empty filter matches every advertiser; target matching happens in scanCallback.
        scanFilters.add(filter)

        // Low latency trades power for finding both shoes within the 10 s window.
        val scanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        try {
            // isScanning becomes true only when startScan does not throw.
            bluetoothAdapter?.bluetoothLeScanner?.startScan(scanFilters, scanSettings, scanCallback)
            isScanning = true
        } catch (e: SecurityException) {
            Log.e(TAG, "[SCAN] 스캔 시작 중 보안 예외 발생: ${e.message}")
            e.printStackTrace()
            callback.onError("BLE 스캔 시작 실패 (권한 문제): ${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "[SCAN] 스캔 시작 오류: ${e.message}")
            e.printStackTrace()
            callback.onError("BLE 스캔 시작 실패: ${e.message}")
        }

    }

    /**
     * BLE 스캔 중지
     */
    @SuppressLint("MissingPermission")
    private fun stopScan() {
        // Besides stopping the scan, this drops every pending runnable on scanHandler, not only
        // the scan timeout. That includes the 5-second result check and the retry runnables posted
        // by the connection phase. Calling it after startConnectionPhase therefore cancels those
        // steps.
        Log.d(TAG, "[SCAN] 스캔 중지 함수 호출")

        if (!isScanning) {
            Log.d(TAG, "[SCAN] 스캔 중이 아니므로 무시")
            return
        }

        // 중복 실행 방지
        scanHandler.removeCallbacksAndMessages(null)

        try {


            Log.d(TAG, "[SCAN] 스캔 중지 시도")
            bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
            Log.d(TAG, "[SCAN] 스캔 중지 명령 전송 완료")

            // If stopScan throws, isScanning stays true.
            isScanning = false
            Log.d(TAG, "[SCAN] BLE 스캔 중지 완료")

        } catch (e: SecurityException) {
            Log.e(TAG, "[SCAN] 블루투스 권한 부족: ${e.message}")
            e.printStackTrace()
        } catch (e: Exception) {
            Log.e(TAG, "[SCAN] 스캔 중지 오류: ${e.message}")
            e.printStackTrace()
        }

        Log.d(TAG, "[SCAN] 스캔 중지 함수 종료")
    }

    /**
     * BLE 스캔 타임아웃 처리
     */
    private fun stopScanWithTimeout() {
        // Only requested sides that are not connected are counted as failed. The completion
        // callback is then invoked once with false and cleared.
        Log.d(TAG, "[SCAN] 스캔 타임아웃 - 연결되지 않은 기기 확인")

        // 발견되지 않았고 연결되지 않은 기기들만 FAILED 처리
        if (leftMacAddress.isNotEmpty() && !isLeftConnected) {
            Log.w(TAG, "[SCAN] 왼쪽 신발 스캔 타임아웃 - 연결 실패 처리")
            onConnectionFailed(DeviceType.LEFT)
        }

        if (rightMacAddress.isNotEmpty() && !isRightConnected) {
            Log.w(TAG, "[SCAN] 오른쪽 신발 스캔 타임아웃 - 연결 실패 처리")
            onConnectionFailed(DeviceType.RIGHT)
        }

        stopScan()
        connectionCompleteCallback?.invoke(false)
        connectionCompleteCallback = null
    }

    /**
     * 양쪽 신발 연결 상태 확인
     */
    private fun checkBothConnected() {
        Log.d(TAG, "[CONNECT] 양쪽 신발 연결 확인 - 왼쪽: $isLeftConnected, 오른쪽: $isRightConnected")

        // 각 시나리오별 필요한 기기만 연결되면 스캔 중지
        val needsLeftConnection = leftMacAddress.isNotEmpty()
        val needsRightConnection = rightMacAddress.isNotEmpty()

        // 필요한 기기만 연결되었는지 확인
        val leftReady = !needsLeftConnection || isLeftConnected
        // A side with an empty address counts as ready.
        val rightReady = !needsRightConnection || isRightConnected

        if (leftReady && rightReady) {
            // 연결이 필요한 모든 기기가 연결됨
            if (needsLeftConnection && needsRightConnection) {
                Log.d(TAG, "[CONNECT] 양쪽 신발 모두 연결 완료 - 스캔 중지")
            } else if (needsLeftConnection && !needsRightConnection) {
                Log.d(TAG, "[CONNECT] 왼쪽만 필요하고 연결 완료 - 스캔 중지")
            } else if (!needsLeftConnection && needsRightConnection) {
                Log.d(TAG, "[CONNECT] 오른쪽만 필요하고 연결 완료 - 스캔 중지")
            } else {
                Log.d(TAG, "[CONNECT] 연결할 기기가 없음 - 스캔 중지")
            }

            // 스캔 중지
            stopScan()

            // 타임아웃 핸들러 제거
            connectionTimeoutRunnable?.let { scanHandler.removeCallbacks(it) }
            connectionTimeoutRunnable = null

            // 성공 콜백 호출
            connectionCompleteCallback?.invoke(true)
            // The callback is cleared so a later path cannot report this attempt a second time.
            connectionCompleteCallback = null
            currentConnectAttempt = 0  // 성공적으로 연결되면 카운터 리셋
            isScanning = false
        } else {
            // 아직 연결이 필요한 기기가 있음
            val pending = mutableListOf<String>()
            if (needsLeftConnection && !isLeftConnected) pending.add("왼쪽")
            if (needsRightConnection && !isRightConnected) pending.add("오른쪽")
            Log.d(TAG, "[CONNECT] 아직 연결이 필요한 신발: ${pending.joinToString(", ")} - 스캔 계속")
        }
    }

    /**
     * 특정 신발 연결
     */
    private fun connectDevice(device: BluetoothDevice, deviceType: DeviceType) {
        // CONNECTING is reported before the BLEDevice for this side exists.
        callback.onDeviceStatusChanged(deviceType, DeviceStatus.CONNECTING)

        when (deviceType) {
            DeviceType.LEFT -> {
                if (leftDevice == null) {
                    // Created lazily and reused across retries until disconnect nulls it.
                    leftDevice = BLEDevice(deviceType, context)
                }

                leftDevice?.connect(device, object : BLEDevice.ConnectionCallback {
                    override fun onStatusChanged(status: DeviceStatus) {
                        // Order on CONNECTED: set the flag, reset the fail counter, check
                        // completion, then forward the status. The completion callback can
                        // therefore fire before the main callback sees CONNECTED.
                        if (status == DeviceStatus.CONNECTED) {
                            isLeftConnected = true
                            Log.d(TAG, "[BLE] ${deviceType.name} 연결 성공")

                            // 연결 성공 시 실패 카운터 리셋
                            onConnectionSuccess(deviceType)

                            // 모든 디바이스 연결 확인
                            // 스캔 완료 후에는 checkBothConnected 호출 안함 (이미 연결 단계로 진행 중)
                            if (!isScanComplete) {
                                checkBothConnected()
                            }
                        } else if (status == DeviceStatus.DISCONNECTED) {
                            isLeftConnected = false
                            Log.d(TAG, "[BLE] ${deviceType.name} 연결 해제")
                        } else if (status == DeviceStatus.CONNECTION_FAILED) {
                            isLeftConnected = false
                            Log.e(TAG, "[BLE] ${deviceType.name} 연결 실패")
                            // 실패 카운트 및 로그 처리
                            onConnectionFailed(deviceType)
                        }

                        // 상태 변경 전달
                        callback.onDeviceStatusChanged(deviceType, status)
                        serviceCallback?.onDeviceStatusChanged(deviceType, status)
                    }

                    override fun onDataReceived(data: ByteArray) {
                        processReceivedData(deviceType, data)
                    }

                    override fun onCompleteDataReceived(hexData: String) {
                        processCompleteHexData(deviceType, hexData)
                    }

                    override fun onVoltageDataReceived(voltage: Int) {
                        callback.onVoltageReceived(deviceType, voltage)
                    }

                    override fun onError(message: String) {
                        callback.onError("${deviceType.name} 신발 오류: $message")
                    }

                    // Emergency alarms go only to serviceCallback and are dropped while it is
                    // null.
                    override fun onEmergencyAlarmReceived(deviceType: DeviceType) {
                        serviceCallback?.onEmergencyAlarmReceived(deviceType)
                    }

                    override fun onMeasurementComplete(deviceType: DeviceType) {
                        handleMeasurementComplete(deviceType)
                    }
                })
            }

            DeviceType.RIGHT -> {
                if (rightDevice == null) {
                    rightDevice = BLEDevice(deviceType, context)
                }

                // This mirrors the left branch; keep both in step when editing.
                rightDevice?.connect(device, object : BLEDevice.ConnectionCallback {
                    override fun onStatusChanged(status: DeviceStatus) {
                        if (status == DeviceStatus.CONNECTED) {
                            isRightConnected = true
                            Log.d(TAG, "[BLE] ${deviceType.name} 연결 성공")

                            // 연결 성공 시 실패 카운터 리셋
                            onConnectionSuccess(deviceType)

                            // 모든 디바이스 연결 확인
                            // 스캔 완료 후에는 checkBothConnected 호출 안함 (이미 연결 단계로 진행 중)
                            if (!isScanComplete) {
                                checkBothConnected()
                            }
                        } else if (status == DeviceStatus.DISCONNECTED) {
                            isRightConnected = false
                            Log.d(TAG, "[BLE] ${deviceType.name} 연결 해제")
                        } else if (status == DeviceStatus.CONNECTION_FAILED) {
                            isRightConnected = false
                            Log.e(TAG, "[BLE] ${deviceType.name} 연결 실패")
                            // 실패 카운트 및 로그 처리
                            onConnectionFailed(deviceType)
                        }

                        // 상태 변경 전달
                        callback.onDeviceStatusChanged(deviceType, status)
                        serviceCallback?.onDeviceStatusChanged(deviceType, status)
                    }

                    override fun onDataReceived(data: ByteArray) {
                        processReceivedData(deviceType, data)
                    }

                    override fun onCompleteDataReceived(hexData: String) {
                        processCompleteHexData(deviceType, hexData)
                    }

                    override fun onVoltageDataReceived(voltage: Int) {
                        callback.onVoltageReceived(deviceType, voltage)
                    }

                    override fun onError(message: String) {
                        callback.onError("${deviceType.name} 신발 오류: $message")
                    }

                    override fun onEmergencyAlarmReceived(deviceType: DeviceType) {
                        serviceCallback?.onEmergencyAlarmReceived(deviceType)
                    }

                    override fun onMeasurementComplete(deviceType: DeviceType) {
                        handleMeasurementComplete(deviceType)
                    }


                })
            }
        }
    }

    /**
     * 연결된 디바이스 배터리 정보 요청
     */
    fun refresh(deviceType: DeviceType): Boolean {
        Log.d(TAG, "${deviceType.name} 신발 새로고침 요청")

        // 올바른 device에 명령 전송
        val device = when(deviceType) {
            DeviceType.LEFT -> leftDevice
            DeviceType.RIGHT -> rightDevice
        }

        if (device?.isConnected() == true) {
            Log.d(TAG, "${deviceType.name} 신발이 연결된 상태입니다. 배터리 정보 요청 중...")
            // 배터리 정보 요청 명령 전송
            device.writeBat()
            return true
        } else {
            Log.w(TAG, "${deviceType.name} 신발이 연결되어 있지 않습니다.")
            Log.d(TAG, "새로고침은 연결된 상태에서만 가능합니다. 먼저 연결을 시도해주세요.")
            callback.onError("${deviceType.name} 신발이 연결되지 않아 배터리 정보를 확인할 수 없습니다.")
            return false
        }
    }

    /**
     * 연결된 디바이스 측정 요청
     */
    fun measure(deviceType: DeviceType, time: Int, isStandard: Boolean): Boolean {
        val requestType = if (isAutoMeasuring) "AUTO" else "MANUAL"
        Log.d(TAG, "[$requestType] ${deviceType.name} 신발 측정 요청 - 시간: $time 초, isStandard: $isStandard")
        LogManager.getInstance(context).logMeasurement("측정 시작", "기기: ${deviceType.name}, 시간: ${time}초, isStandard: $isStandard", requestType)

        // 표준측정 여부 전역 변수에 저장 (콜백에서 접근 가능)
        currentIsStandard = isStandard

        // 타이머 수집 플래그 초기화
        isCurrentlyTimerCollection = false

        // 양쪽 신발 측정 완료 플래그 초기화
        isLeftMeasurementComplete = false
        // The flags are reset before the connection check, so a call that returns false still
        // clears an earlier half-finished measurement.
        isRightMeasurementComplete = false

        // 수동 측정 데이터 수집 초기화
        resetManualMeasurementData()

        // 서비스 응답 플래그 초기화
        if (serviceCallback != null) {
            Log.d(TAG, "새로운 측정 시작 - 서비스 응답 플래그 초기화 요청")
            // The reset is signalled through onError with the string "RESET_FLAGS".
            resetServiceResponseFlags()
        }

        // 측정 명령 전송
        val device = when(deviceType) {
            DeviceType.LEFT -> leftDevice
            DeviceType.RIGHT -> rightDevice
        }
        if (device?.isConnected() == true) {
            Log.d(TAG, "${deviceType.name} 신발 측정 명령 전송")
            device.writeStep(time)  // 측정 명령 전송
            return true
        } else {
            Log.w(TAG, "${deviceType.name} 신발이 연결되어 있지 않습니다")
            Log.d(TAG, "${deviceType.name} 측정을 위해서는 먼저 연결이 필요합니다")
            callback.onError("${deviceType.name} 신발이 연결되지 않아 측정할 수 없습니다. 먼저 연결을 확인해주세요.")
            return false
        }
    }

    /**
     * 연결된 디바이스 타이머 데이터 수집 요청 (일반적인 요청 - 수동 측정 등)
     */
    fun collect(deviceType: DeviceType): Boolean {
        // 자동수집 여부와 관계없이 수집 기능은 허용
        Log.d(TAG, "${deviceType.name} 신발 타이머 데이터 수집 요청")

        // Like measure, this clears the timer flag that an auto collection left set, so the reply
        // takes the manual path while isWebViewWorking holds.
        isCurrentlyTimerCollection = false

        val device = when(deviceType) {
            DeviceType.LEFT -> leftDevice
            DeviceType.RIGHT -> rightDevice
        }
        if (device?.isConnected() == true) {
            Log.d(TAG, "${deviceType.name} 신발 TDATA 명령 전송")
            device.writeTimerData() // TDATA 명령 전송
            return true
        } else {
            Log.w(TAG, "${deviceType.name} 신발이 연결되어 있지 않습니다")
            Log.d(TAG, "${deviceType.name} 타이머 데이터 수집을 위해서는 먼저 연결이 필요합니다")
            callback.onError("${deviceType.name} 신발이 연결되지 않아 타이머 데이터를 수집할 수 없습니다. 먼저 연결을 확인해주세요.")
            return false
        }
    }

    /**
     * 자동수집 전용 타이머 데이터 수집 요청
     */
    fun collectAutoTimer(deviceType: DeviceType): Boolean {
        Log.d(TAG, "[AUTO-COLLECT] ${deviceType.name} 신발 타이머 데이터 수집 요청")

        val device = when(deviceType) {
            DeviceType.LEFT -> leftDevice
            DeviceType.RIGHT -> rightDevice
        }

        // The timer flag is set before TDATA is written, so the response is routed to
        // serviceCallback with isStandard=false rather than to the manual API path.
        if (device?.isConnected() == true) {
            // 콜백 기반 자동수집 시나리오 설정
            isCurrentlyTimerCollection = true

            // 데이터 수집 중 상태 전송
            callback.onDeviceStatusChanged(deviceType, DeviceStatus.DATA_COLLECTING)

            Log.d(TAG, "[AUTO-COLLECT] ${deviceType.name} 신발 TDATA 명령 전송")
            device.writeTimerData() // TDATA 명령 전송
            return true
        } else {
            Log.w(TAG, "[AUTO-COLLECT] ${deviceType.name} 신발이 연결되어 있지 않습니다")
            return false
        }
    }

    /**
     * 연결된 디바이스 연결 해제 요청
     */
    fun disconnect(deviceType: DeviceType): Boolean {
        // The flag drops to false before the device disconnects, so status events raised during
        // teardown already see it cleared. The result is true even when no device object exists.
        Log.d(TAG, "${deviceType.name} 신발 연결 해제 요청")

        // 플래그를 즉시 false로 설정
        val device = when(deviceType) {
            DeviceType.LEFT -> {
                isLeftConnected = false
                leftDevice
            }
            DeviceType.RIGHT -> {
                isRightConnected = false
                rightDevice
            }
        }

        // 실제 연결 해제 처리
        device?.disconnect()

        // 참조 제거
        when(deviceType) {
            DeviceType.LEFT -> leftDevice = null
            DeviceType.RIGHT -> rightDevice = null
        }

        Log.d(TAG, "${deviceType.name} 신발 연결 해제 완료")
        return true
    }

    /**
     * 수신된 데이터 처리 (타입 구분)
     */
    private fun processReceivedData(deviceType: DeviceType, data: ByteArray) {
        // 데이터 타입에 따라 파싱 로직 구분
        when (detectDataType(data)) {
            "VOLTAGE" -> {
                // 배터리 전압 데이터 파싱
                val voltage = extractVoltageValue(data)
                voltage?.let {
                    callback.onVoltageReceived(deviceType, it)
                }
            }
            else -> {
                // 서비스 데이터 처리
                handleServiceData(deviceType, data)
            }
        }
    }

    /**
     * 데이터 타입 구분
     */
    private fun detectDataType(data: ByteArray): String {
        return try {
            val dataString = String(data, Charsets.UTF_8).trim()
            when {
                // Text starting with "BAT", or made only of digits, is treated as voltage.
                dataString.startsWith("BAT") || dataString.matches(Regex("^\\d+$")) -> "VOLTAGE"
                data.joinToString("") { "%02X".format(it) } == "AAAAAAAAAAAA" ||
                        data.joinToString("") { "%02X".format(it) } == "555555555555" -> "WALK_DATA"
                else -> "SERVICE_DATA"
            }
        } catch (e: Exception) {
            "UNKNOWN"
        }
    }

    /**
     * 전압 데이터 추출 로직
     */
    private fun extractVoltageValue(data: ByteArray): Int? {
        return try {
            val dataString = String(data, Charsets.UTF_8).trim()
            when {
                // "BAT3700" yields 3700. "BAT" alone, or a non-numeric tail, yields null, and no
                // voltage is reported.
                dataString.startsWith("BAT") -> dataString.substring(3).toIntOrNull()
                dataString.matches(Regex("^\\d+$")) -> dataString.toIntOrNull()
                else -> null
            }
        } catch (e: Exception) {
            Log.e(TAG, "전압 값 추출 오류: ${e.message}")
            null
        }
    }

    /**
     * 완전한 HEX 데이터 처리
     */
    private fun processCompleteHexData(deviceType: DeviceType, hexData: String) {
        // NODATA and empty input are logged here and still passed on; both end up as null
        // downstream.
        if (hexData == "NODATA") {
            Log.w(TAG, "[BLE-COMM] $deviceType - NODATA 수신")
            // NODATA도 계속 처리 (서버에 null 전송)
        } else if (hexData.isNotEmpty()) {
            // 로그에는 앞부분 100자만 출력
            val logPreview = if (hexData.length > 100) "${hexData.substring(0, 100)}..." else hexData
            Log.d(TAG, "[BLE-COMM] $deviceType - 데이터 수신 완료, 길이: ${hexData.length}자, 시작: $logPreview")
        } else {
            Log.w(TAG, "[BLE-COMM] $deviceType - 빈 데이터 수신")
            // 빈 데이터도 계속 처리 (서버에 null 전송)
        }
        // 웹뷰 작업 및 타이머 수집 여부에 따라 처리 방식 분기
        if (isWebViewWorking && !isCurrentlyTimerCollection) {
            // 수동 측정 - 직접 API 전송
            Log.d(TAG, "[BLE-COMM] 수동 측정 데이터 - 직접 API 전송 처리")
            // Routing rule: only data arriving during WebView work that is not a timer collection
            // goes to the direct manual API path. Everything else goes to serviceCallback.
            // finishWork and collectAutoTimer change this by toggling the flags.
            handleManualMeasurementData(deviceType, hexData)
        } else {
            // 자동 수집/타이머 데이터 - 서비스 콜백 방식
            handleCompleteServiceData(deviceType, hexData, isCurrentlyTimerCollection)
        }
    }

    private var manualLeftHexData: String? = null
    private var manualRightHexData: String? = null
    private var hasReceivedManualLeftResponse = false
    private var hasReceivedManualRightResponse = false
    private var manualLeftIsNoData = false
    private var manualRightIsNoData = false

    /**
     * 수동 측정 데이터 처리 - 양측 데이터 수집 후 API 전송
     */
    private fun handleManualMeasurementData(deviceType: DeviceType, hexData: String) {
        Log.d(TAG, "[MANUAL] $deviceType 수동 측정 데이터 처리 시작")

        // 양쪽 데이터 수집 확인
        when (deviceType) {
            DeviceType.LEFT -> {
                if (hexData == "NODATA" || hexData.isEmpty()) {
                    manualLeftIsNoData = true
                    manualLeftHexData = null
                    Log.d(TAG, "[MANUAL] 왼쪽 신발: NoData")
                } else {
                    manualLeftIsNoData = false
                    manualLeftHexData = hexData
                    Log.d(TAG, "[MANUAL] 왼쪽 신발: ${hexData.length}바이트 수신")
                }
                // A NODATA or empty reply still counts as this side's response.
                hasReceivedManualLeftResponse = true
            }
            DeviceType.RIGHT -> {
                if (hexData == "NODATA" || hexData.isEmpty()) {
                    manualRightIsNoData = true
                    manualRightHexData = null
                    Log.d(TAG, "[MANUAL] 오른쪽 신발: NoData")
                } else {
                    manualRightIsNoData = false
                    manualRightHexData = hexData
                    Log.d(TAG, "[MANUAL] 오른쪽 신발: ${hexData.length}바이트 수신")
                }
                hasReceivedManualRightResponse = true
            }
        }

        // 양쪽 모두 응답 받았는지 확인
        if (hasReceivedManualLeftResponse && hasReceivedManualRightResponse) {
            Log.d(TAG, "[MANUAL] 양쪽 수동 측정 데이터 수신 완료")
            // This fires on the second side's arrival. A repeated reply from the same side only
            // overwrites its data.
            processManualMeasurementResult()
        }
    }

    /**
     * 수동 측정 결과 처리 - 데이터 검증 후 API 전송
     */
    private fun processManualMeasurementResult() {
        // The statuses are built before the reset so the failure message keeps the lengths.
        val leftStatus = if (manualLeftIsNoData) "NoData" else "${manualLeftHexData?.length ?: 0}바이트"
        val rightStatus = if (manualRightIsNoData) "NoData" else "${manualRightHexData?.length ?: 0}바이트"

        Log.d(TAG, "[MANUAL] 수동 측정 결과: 왼쪽: $leftStatus, 오른쪽: $rightStatus")

        // NoData 포함 여부 확인
        val hasNoData = manualLeftIsNoData || manualRightIsNoData

        if (hasNoData || manualLeftHexData == null || manualRightHexData == null) {
            Log.d(TAG, "[MANUAL] NoData 포함 - API 전송 건너뜀")
            // 상태 초기화
            resetManualMeasurementData()

            // NoData인 경우 콜백 알림 (실패, 초기화 전 상태로 메시지 구성)
            notifyApiSendResult(false, "측정 데이터 없음 - 왼쪽: $leftStatus, 오른쪽: $rightStatus")
            return
        }

        Log.d(TAG, "[MANUAL] 양쪽 정상 데이터 - API 전송 시작")
        sendManualMeasurementToApi()
    }

    /**
     * 수동 측정 데이터를 API로 전송
     */
    private fun sendManualMeasurementToApi() {
        Log.d(TAG, "[MANUAL] API 전송 시작 - 왼쪽: ${manualLeftHexData?.length}바이트, 오른쪽: ${manualRightHexData?.length}바이트")

        // ApiManager를 통해 직접 전송
        ApiManager.getInstance(context).sendSensorHexData(manualLeftHexData, manualRightHexData, currentIsStandard) { success ->
            Log.d(TAG, "[MANUAL] API 전송 결과: $success")

            // 결과 메시지용 데이터 길이 (초기화 전에 기록)
            val leftStatus = "${manualLeftHexData?.length ?: 0}바이트"
            // The lengths are read before resetManualMeasurementData clears them.
            val rightStatus = "${manualRightHexData?.length ?: 0}바이트"

            // 수동 측정 데이터 상태 초기화
            resetManualMeasurementData()

            // API 전송 결과 알림
            val message = if (success) {
                "수동 측정 데이터 전송 완료 - 왼쪽: $leftStatus, 오른쪽: $rightStatus"
            } else {
                "수동 측정 데이터 전송 실패 - 왼쪽: $leftStatus, 오른쪽: $rightStatus"
            }
            notifyApiSendResult(success, message)
        }
    }

    /**
     * 수동 측정 데이터 상태 초기화
     */
    private fun resetManualMeasurementData() {
        manualLeftHexData = null
        manualRightHexData = null
        hasReceivedManualLeftResponse = false
        hasReceivedManualRightResponse = false
        manualLeftIsNoData = false
        manualRightIsNoData = false
    }

    // === 콜백 및 새로운 데이터 처리 ===

    /**
     * 완전한 HEX 데이터를 서비스 콜백으로 전달
     */
    private fun handleCompleteServiceData(deviceType: DeviceType, hexData: String, isTimerCollection: Boolean = false) {
        // Timer 수집일 때는 Standard Measure가 아니므로 false로 전송 (Walk Data 전송)
        val isStandardForCallback = if (isTimerCollection) false else currentIsStandard

        // Timer collection always reports isStandard=false, whatever the last measure call set.
        if (hexData == "NODATA") {
            Log.d(TAG, "[BLE-COMM] $deviceType - 서비스 콜백에 null 전달 (NODATA)")
            // NODATA를 null로 처리해서 전달
            serviceCallback?.onReceiveHexData(deviceType, null, isStandardForCallback)
        } else if (hexData.isEmpty()) {
            Log.d(TAG, "[BLE-COMM] $deviceType - 서비스 콜백에 null 전달 (빈 데이터)")
            // 빈 데이터도 null로 처리해서 전달
            serviceCallback?.onReceiveHexData(deviceType, null, isStandardForCallback)
        } else {
            Log.d(TAG, "[BLE-COMM] $deviceType - 서비스 콜백에 데이터 전달, 길이: ${hexData.length}자")
            // 정상적인 데이터였을 때도 전달 (ISSTANDARD 정보 포함)
            serviceCallback?.onReceiveHexData(deviceType, hexData, isStandardForCallback)
        }
    }

    /**
     * 서비스 데이터 처리 (현재 처리 없음)
     */
    private fun handleServiceData(deviceType: DeviceType, data: ByteArray) {
    }

    /**
     * 기기 상태 확인용 메서드 (기기가 없으면 DISCONNECTED)
     */
    fun getDeviceStatus(deviceType: DeviceType): DeviceStatus {
        return when (deviceType) {
            DeviceType.LEFT -> leftDevice?.getStatus() ?: DeviceStatus.DISCONNECTED
            DeviceType.RIGHT -> rightDevice?.getStatus() ?: DeviceStatus.DISCONNECTED
        }
    }

    /**
     * 타이머 데이터 수집 시작 (자동수집 스케줄러에서 호출)
     */
    fun startTimerDataCollection(deviceType: DeviceType): Boolean {
        Log.d(TAG, "[BLE-COMM] ${deviceType.name} 신발 타이머 데이터 수집 시작 (자동 스케줄러)")

        val device = when(deviceType) {
            DeviceType.LEFT -> leftDevice
            DeviceType.RIGHT -> rightDevice
        }
        // This is like collectAutoTimer, but it sends no DATA_COLLECTING status and resets the
        // service flags instead.
        if (device?.isConnected() == true) {
            // TDATA = Timer Data 모드 설정 (콜백 방식)
            isCurrentlyTimerCollection = true

            // 서비스 응답 플래그 초기화
            if (serviceCallback != null) {
                resetServiceResponseFlags()
            }

            device.writeTimerData()
            return true
        } else {
            Log.d(TAG, "${deviceType.name} 신발이 연결되어 있지 않습니다.")
            return false
        }
    }

    /**
     * 서비스 콜백 설정
     */
    fun setServiceCallback(callback: BluetoothCallback?) {
        // Passing null stops emergency alarms, hex data and API results from going to the service.
        this.serviceCallback = callback
    }

    // 서비스 콜백
    private var serviceCallback: BluetoothCallback? = null

    /**
     * 새로운 측정 시작시 서비스 응답 플래그 초기화
     */
    private fun resetServiceResponseFlags() {
        // BluetoothCallback에 onError 형태로 신호 전달
        serviceCallback?.onError("RESET_FLAGS")
    }

    /**
     * 신발 연결 실패 시 실패 카운터 증가
     */
    private fun onConnectionFailed(deviceType: DeviceType) {
        when (deviceType) {
            DeviceType.LEFT -> leftConnectFailCount++
            DeviceType.RIGHT -> rightConnectFailCount++
        }

        val failCount = getFailCount(deviceType)
        Log.w(TAG, "${deviceType.name} 연결 실패 #$failCount")

        // 연결 실패 로그 전송
        try {
            val logManager = LogManager.getInstance(context)
            val deviceMac = if (deviceType == DeviceType.LEFT) leftMacAddress else rightMacAddress
            val maskedMac = if (deviceMac.length > 4) "XX:XX:XX:XX:" + deviceMac.takeLast(5) else deviceMac
            logManager.logBluetoothEvent("${deviceType.name} 연결 실패", "연속 실패 횟수: $failCount, MAC: $maskedMac")
        } catch (e: Exception) {
            Log.e(TAG, "연결 실패 로그 전송 오류: ${e.message}")
        }

        // With MAX_CONNECT_ATTEMPTS at 1, the first failure already logs the limit warning.
        if (failCount >= MAX_CONNECT_ATTEMPTS) {
            Log.e(TAG, "${deviceType.name} 연결 실패 한계 초과 ($MAX_CONNECT_ATTEMPTS)회")
            
            // 로그 기록
            try {
                val logManager = LogManager.getInstance(context)
                logManager.warn("${deviceType.name} 연결 실패 한계 초과", "BLEManager")
            } catch (e: Exception) {
                Log.e(TAG, "연결 실패 경고 로그 전송 오류: ${e.message}")
            }
        }
    }

    /**
     * 신발 연결 성공 시 실패 카운터 리셋
     */
    private fun onConnectionSuccess(deviceType: DeviceType) {
        when (deviceType) {
            DeviceType.LEFT -> {
                if (leftConnectFailCount > 0) {
                    Log.d(TAG, "${deviceType.name} 연결 성공 - 실패 카운터 리셋 (이전: $leftConnectFailCount)")
                    leftConnectFailCount = 0
                }
            }
            DeviceType.RIGHT -> {
                if (rightConnectFailCount > 0) {
                    Log.d(TAG, "${deviceType.name} 연결 성공 - 실패 카운터 리셋 (이전: $rightConnectFailCount)")
                    rightConnectFailCount = 0
                }
            }
        }

        // 연결 성공 로그
        try {
            val logManager = LogManager.getInstance(context)
            val deviceMac = if (deviceType == DeviceType.LEFT) leftMacAddress else rightMacAddress
            val maskedMac = if (deviceMac.length > 4) "XX:XX:XX:XX:" + deviceMac.takeLast(5) else deviceMac
            logManager.logBluetoothEvent("${deviceType.name} 연결 성공", "MAC: $maskedMac")
        } catch (e: Exception) {
            Log.e(TAG, "연결 성공 로그 전송 오류: ${e.message}")
        }
    }

    /**
     * 특정 신발의 연결 실패 횟수 가져오기
     */
    private fun getFailCount(deviceType: DeviceType): Int {
        return when (deviceType) {
            DeviceType.LEFT -> leftConnectFailCount
            DeviceType.RIGHT -> rightConnectFailCount
        }
    }

    // 양쪽 신발 측정 완료 대기 플래그
    private var isLeftMeasurementComplete = false
    private var isRightMeasurementComplete = false

    /**
     * 측정 완료 처리 (DATAEND 수신) - 양쪽 신발 모두 완료 시에만 함수 호출
     */
    private fun handleMeasurementComplete(deviceType: DeviceType) {
        // onMeasurementComplete fires only after DATAEND from both sides; a one-sided measurement
        // never triggers it. measure() also clears both flags.
        Log.d(TAG, "[MEASUREMENT] ${deviceType.name} 측정 완료 (DATAEND 수신)")
        Log.d(TAG, "[MEASUREMENT] 이전 상태 - LEFT: $isLeftMeasurementComplete, RIGHT: $isRightMeasurementComplete")

        // 해당 신발의 측정 완료 플래그 설정
        when (deviceType) {
            DeviceType.LEFT -> {
                isLeftMeasurementComplete = true
                Log.d(TAG, "[MEASUREMENT] LEFT 완료 플래그 설정")
            }
            DeviceType.RIGHT -> {
                isRightMeasurementComplete = true
                Log.d(TAG, "[MEASUREMENT] RIGHT 완료 플래그 설정")
            }
        }

        Log.d(TAG, "[MEASUREMENT] 현재 상태 - LEFT: $isLeftMeasurementComplete, RIGHT: $isRightMeasurementComplete")

        // 양쪽 신발 모두 완료되었는지 확인
        if (isLeftMeasurementComplete && isRightMeasurementComplete) {
            Log.d(TAG, "[MEASUREMENT] ✅ 양쪽 신발 모두 측정 완료!")
            Log.d(TAG, "[MEASUREMENT] callback 호출 - callback: ${callback::class.simpleName}")

            // The exception is caught so the flags below are still reset.
            try {
                callback.onMeasurementComplete()
                Log.d(TAG, "[MEASUREMENT] callback.onMeasurementComplete() 호출 성공")
            } catch (e: Exception) {
                Log.e(TAG, "[MEASUREMENT] callback.onMeasurementComplete() 호출 실패: ${e.message}")
            }

            // 플래그 리셋
            isLeftMeasurementComplete = false
            isRightMeasurementComplete = false
            Log.d(TAG, "[MEASUREMENT] 플래그 리셋 완료")
        } else {
            Log.d(TAG, "[MEASUREMENT] 아직 한쪽만 완료 - 대기 중...")
        }
    }

    /**
     * API 전송 결과를 클라이언트에 알림
     */
    fun notifyApiSendResult(success: Boolean, message: String? = null) {
        Log.d(TAG, "[API_COMPLETE] API 전송 결과 알림 시작 - 성공: $success, 메시지: $message")

        // 1. 메인 콜백에 전송
        Log.d(TAG, "[API_COMPLETE] 메인 콜백: ${callback::class.simpleName}")

        Log.d(TAG, "[API_COMPLETE] 서비스 콜백: ${serviceCallback?.let { it::class.simpleName } ?: "null"}")

        // Each callback sits in its own try, so a failure in the main callback does not stop the
        // service callback.
        try {
            callback.onApiSendComplete(success, message)
            Log.d(TAG, "[API_COMPLETE] 메인 콜백 onApiSendComplete() 호출 성공")
        } catch (e: Exception) {
            Log.e(TAG, "[API_COMPLETE] 메인 콜백 호출 실패: ${e.message}")
        }

        // 2. 서비스 콜백에 전송
        try {
            serviceCallback?.onApiSendComplete(success, message)
            Log.d(TAG, "[API_COMPLETE] 서비스 콜백 onApiSendComplete() 호출 성공")
        } catch (e: Exception) {
            Log.e(TAG, "[API_COMPLETE] 서비스 콜백 호출 실패: ${e.message}")
        }
    }
}
