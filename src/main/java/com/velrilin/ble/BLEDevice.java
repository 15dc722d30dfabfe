/*
 * Runs one BLE link to a device of a given DeviceType. It connects, discovers services, asks for a
 * 512-byte MTU, picks the TX and RX characteristics under SERVICE_UUID, turns on RX notifications
 * and, 500 ms later, sends the alarm-ready command. Commands are short ASCII strings written to
 * TX, and each public write method first checks isConnected. Each RX notification is turned into
 * hex and classified by parseBluetoothData. processDataPacket then runs a collect state where a
 * start-flag packet opens a buffer, walk packets are appended as hex and an end-flag packet hands
 * over the joined hex. connectionCallback is set only in connect and most paths call it without a
 * null check, so connect must come first.
 */
package com.velrilin.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velrilin.LogManager;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Holds the GATT link, the chosen characteristics, the status and the collect buffer for one
 * device; the Context is used both to open the GATT link and to get the LogManager instance.
 */
public class BLEDevice {
    private static final String TAG = "[BLE-COMM] BLEDevice";
    
    // BLE UUID 상수 - 기기와의 정확한 통신을 위한 서비스 및 특성 식별자
    public static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");                  // 메인 서비스
    /**
     * Notifications from RX are the only ones routed into processDataPacket; TX is the
     * characteristic every command in writeCharacteristic goes to.
     */
    public static final UUID RX_CHARACTERISTIC_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");      // 데이터 수신
    public static final UUID TX_CHARACTERISTIC_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");      // 커맨드 전송
    public static final UUID ALARM_SERVICE_UUID = UUID.fromString("6e400006-b5a3-f393-e0a9-e50e24dcca9e");           // 긴급 알람 서비스
    /**
     * Notifications matched on this UUID are only logged in onCharacteristicChanged; the ALARM
     * text that triggers onEmergencyAlarmReceived is parsed from RX packets instead.
     */
    public static final UUID ALARM_CHARACTERISTIC_UUID = UUID.fromString("6e400007-b5a3-f393-e0a9-e50e24dcca9e");    // 긴급 알람
    
    private final DeviceType deviceType;
    private final Context context;
    /**
     * Null whenever no link is open; closeGatt sets it and all three characteristic fields back to
     * null together.
     */
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic txCharacteristic;
    private BluetoothGattCharacteristic rxCharacteristic;
    private BluetoothGattCharacteristic rxNotifyCharacteristic;
    /**
     * Starts as DISCONNECTED and changes only through setStatus, so listeners see each real change
     * once.
     */
    private DeviceStatus deviceStatus = DeviceStatus.DISCONNECTED;
    private ConnectionCallback connectionCallback;
    
    /**
     * Main-looper handler, used only to run writeAlarmReady 500 ms after the characteristics are
     * set up.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    
    /**
     * True from a start-flag packet until an end flag, an IGNORE packet or a NODATA reply; walk
     * packets that arrive while it is false are dropped.
     */
    private boolean isCollectingData = false;
    /**
     * Holds the joined hex of the walk packets, two uppercase hex digits per byte, with no
     * separators.
     */
    private final StringBuilder dataBuffer = new StringBuilder();
    
    // 데이터 수신 관련 상수
    private static final String START_FLAG = "AAAAAAAAAAAA";    // 데이터 시작 신호
    /**
     * Both flags are compared with the hex of a whole packet, so START_FLAG matches only a packet
     * of exactly six 0xAA bytes and END_FLAG only six 0x55 bytes.
     */
    private static final String END_FLAG = "555555555555";      // 데이터 종료 신호
    private static final int EXPECTED_DATA_SIZE = 36_000;       // 예상 데이터 크기
    private static final long COLLECTION_TIMEOUT = 30_000;      // 30초 타임아웃
    /**
     * Writing ENABLE_NOTIFICATION_VALUE to this standard client configuration descriptor tells the
     * peripheral to start sending notifications.
     */
    private static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    
    /**
     * Implementations are called from inside the GATT callbacks, from the public write methods and
     * from the delayed main-thread alarm-ready write, so they should not rely on one thread.
     */
    public interface ConnectionCallback {
        void onStatusChanged(DeviceStatus status);
        
        void onError(String error);
        
        /**
         * Gets the joined hex of one collect run, an empty string when a run ends with no data or
         * is cut off by an IGNORE packet, or the literal "NODATA".
         */
        void onCompleteDataReceived(String hexData);
        
        /**
         * Gets the integer parsed from a BATnnnn or digits-only reply; the server log treats this
         * value as millivolts.
         */
        void onVoltageDataReceived(int voltage);
        
        /**
         * Gets the raw bytes of notifications from characteristics other than RX and the alarm
         * characteristic.
         */
        void onDataReceived(byte[] data);
        
        void onMeasurementComplete(DeviceType deviceType); // 측정 완료 콜백
        
        // 비상 알람 콜백
        void onEmergencyAlarmReceived(DeviceType deviceType);
    }
    
    /**
     * The kind of a single notification packet, as decided by parseBluetoothData.
     */
    enum DataType {
        WALK_DATA_START,
        WALK_DATA_END,
        WALK_DATA,
        VOLTAGE,
        DATA_END,
        IGNORE,
        ALARM,    // 비상 알람
        NO_DATA,  // 저장된 데이터 없음
        UNKNOWN
    }
    
    /**
     * value is an Integer for VOLTAGE and a hex string for WALK_DATA, and null for the others;
     * rawHex is set only for the IGNORE fallback.
     */
    static class ParsedData {
        public final DataType type;
        public final Object value;
        public final String rawHex;     // 원본 헥스 데이터
        
        public ParsedData(DataType type, Object value) {
            this(type, value, null);
        }
        
        public ParsedData(DataType type, Object value, String rawHex) {
            this.type = type;
            this.value = value;
            this.rawHex = rawHex;
        }
    }
    
    public BLEDevice(DeviceType deviceType, Context context) {
        this.deviceType = deviceType;
        this.context = context;
    }
    
    /**
     * Writes two uppercase hex digits per byte, and %X treats a negative byte as unsigned, so
     * {0x0A, (byte)0xFF} gives "0AFF" and an empty array gives "".
     */
    private String toHexString(byte[] value) {
        StringBuilder sb = new StringBuilder();
        for (byte b : value) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
    
    /**
     * 블루투스 데이터 파싱
     * 1. 헥스 문자열 형태의 특수 데이터(AAAAAAAAAAAA, 555555555555)
     * 2. ASCII 문자열 형태의 배터리 전압 데이터
     * 3. 알 수 없는 형식의 데이터
     */
    private ParsedData parseBluetoothData(byte[] data) {
        // Computed before the try block so that the IGNORE fallback at the end can carry the
        // packet's hex.
        String str = toHexString(data);
        
        try {
            // 데이터 시작/종료 신호인지 먼저 확인
            if (str.equals(START_FLAG)) {
                return new ParsedData(DataType.WALK_DATA_START, null);  // 측정 시작
            } else if (str.equals(END_FLAG)) {
                return new ParsedData(DataType.WALK_DATA_END, null);   // 측정 종료
            }
            
            String textData = "";
            try {
                // Bytes that are not valid UTF-8 are replaced rather than thrown. trim also
                // removes line endings, so "BAT3712\r\n" becomes "BAT3712".
                textData = new String(data, StandardCharsets.UTF_8).trim();
            } catch (Exception ignored) {
            }
            
            // 배터리 데이터 형식 확인 (BATxxxx 형태)
            if (textData.startsWith("BAT")) {
                try {
                    String voltageStr = textData.substring(3);
                    int voltage = Integer.parseInt(voltageStr);
                    return new ParsedData(DataType.VOLTAGE, voltage);
                } catch (NumberFormatException ignored) {
                }
            }
            
            // 단순 숫자 형태도 배터리 데이터로 처리
            if (textData.matches("^\\d+$")) {
                try {
                    int voltage = Integer.parseInt(textData);
                    return new ParsedData(DataType.VOLTAGE, voltage);
                } catch (NumberFormatException ignored) {
                }
            }
            
            // NODATA 응답 처리 - 저장된 데이터가 없음을 나타냄
            if (textData.equalsIgnoreCase("nodata")) {
                Log.w(TAG, "[BLE-COMM] " + deviceType.name() + " - NODATA 수신: 저장된 데이터 없음");
                return new ParsedData(DataType.NO_DATA, null);
            }
            
            // ALARM 응답 처리 - 긴급 알람 신호
            if (textData.equals("ALARM")) {
                return new ParsedData(DataType.ALARM, null);
            }
            
            // DATAEND 응답 처리
            if (textData.equals("DATAEND")) {
                return new ParsedData(DataType.DATA_END, null);
            }
            
            // 나머지 데이터는 모두 WALK_DATA로 처리
            return new ParsedData(DataType.WALK_DATA, str);
            
        } catch (Exception e) {
            Log.e(TAG, deviceType.name() + " 데이터 파싱 오류: " + e.getMessage());
        }
        
        return new ParsedData(DataType.IGNORE, null, str);
    }
    
    private void processDataPacket(byte[] value) {
        String hexString = toHexString(value);
        ParsedData parsedData = parseBluetoothData(value);
        
        // 모든 데이터를 서버에 로그로 전송 (WALK_DATA 제외)
        if (parsedData.type != DataType.WALK_DATA) {
            logDataTypeToServer(parsedData);
        }
        
        switch (parsedData.type) {
            case WALK_DATA_START:
                Log.d(TAG, "[BLE-COMM] " + deviceType.name() + " - 데이터 수집 시작 (AAAAAAAAAAAA)");
                // A second start flag throws away any partial buffer, so only the latest run is
                // delivered.
                isCollectingData = true;
                dataBuffer.setLength(0);
                break;
                
            case WALK_DATA_END:
                // An end flag that arrives when no run is open is ignored.
                if (isCollectingData) {
                    String completeData = dataBuffer.toString();
                    int dataLength = completeData.length();
                    
                    if (dataLength > 0) {
                        // The log shows only the first 100 characters, about 50 bytes, followed by
                        // "...".
                        String truncatedData = dataLength > 100 ?
                                completeData.substring(0, 100) + "..." :
                                completeData;
                        Log.d(TAG, "[BLE-COMM] " + deviceType.name() + " - 데이터 수집 완료 (555555555555), 길이: " + dataLength + "자, 시작부분: " + truncatedData);
                        // Gets the whole joined hex; for example, packets 0102 and 0A between the
                        // flags give "01020A".
                        connectionCallback.onCompleteDataReceived(completeData);
                    } else {
                        Log.w(TAG, "[BLE-COMM] " + deviceType.name() + " - 빈 데이터 수신");
                        connectionCallback.onCompleteDataReceived("");
                    }
                    isCollectingData = false;
                    dataBuffer.setLength(0);
                }
                break;
                
            case WALK_DATA:
                if (isCollectingData) {
                    // 모든 데이터를 공백 없이 연결
                    dataBuffer.append(hexString);
                }
                break;
                
            case VOLTAGE:
                // 배터리 데이터 처리
                int voltage = (Integer) parsedData.value;
                connectionCallback.onVoltageDataReceived(voltage);
                break;
                
            case DATA_END:
                // DATA 종료 알람 처리
                connectionCallback.onMeasurementComplete(deviceType);
                // 데이터 전송 요청
                writeCollect();
                break;
                
            case IGNORE:
                Log.w(TAG, "[BLE-COMM] " + deviceType.name() + " - IGNORE 데이터 수신");
                // An IGNORE packet ends an open run and hands over an empty string rather than the
                // partial buffer.
                if (isCollectingData) {
                    connectionCallback.onCompleteDataReceived("");
                    isCollectingData = false;
                    dataBuffer.setLength(0);
                }
                break;
                
            case ALARM:
                // 긴급 알람 처리
                Log.w(TAG, "🚨 " + deviceType.name() + " ALARM 수신!");
                connectionCallback.onEmergencyAlarmReceived(deviceType);
                break;
                
            case NO_DATA:
                // NODATA 응답 처리 - 저장된 데이터가 없음을 나타내는 특별한 상황
                Log.w(TAG, "[BLE-COMM] " + deviceType.name() + " - NODATA 처리 완료: 저장된 데이터 없음");
                
                // NODATA임을 식별할 수 있도록 특별한 문자열로 콜백 호출
                connectionCallback.onCompleteDataReceived("NODATA");
                
                // 수집 상태 초기화
                isCollectingData = false;
                dataBuffer.setLength(0);
                break;
                
            case UNKNOWN:
                // parseBluetoothData never returns UNKNOWN, so only the explicit case here
                // forwards raw bytes.
                connectionCallback.onDataReceived(value);
                break;
        }
    }
    
    /**
     * 데이터 타입에 따른 서버 로그 전송
     */
    private void logDataTypeToServer(ParsedData parsedData) {
        try {
            LogManager logManager = LogManager.Companion.getInstance(this.context);
            String dataTypeName = parsedData.type.name();
            String valueInfo = "";
            
            switch (parsedData.type) {
                case WALK_DATA_START:
                    valueInfo = "데이터 수집 시작";
                    break;
                case WALK_DATA_END:
                    valueInfo = "데이터 수집 종료";
                    break;
                case VOLTAGE:
                    valueInfo = "값: " + parsedData.value + "mV";
                    break;
                case DATA_END:
                    valueInfo = "측정 완료";
                    break;
                case IGNORE:
                    valueInfo = "원본: " + (parsedData.rawHex != null ? parsedData.rawHex : "없음");
                    break;
                case ALARM:
                    // ALARM 신호는 서버 로그 생략 (processDataPacket에서 별도로 로그됨)
                    return;
                case NO_DATA:
                    valueInfo = "저장된 데이터 없음";
                    break;
                // Covers the types with no extra text, which are sent with an empty info string.
                default:
                    break;
            }
            
            // BLE_DATA_TYPE 로그로 전송
            logManager.logBleDataType(
                deviceType.name(),
                dataTypeName,
                valueInfo,
                "BLEDevice"
            );
            
        } catch (Exception e) {
            Log.e(TAG, "LogManager 호출 오류: " + e.getMessage());
            // LogManager 오류가 BLE 기능에 영향주지 않도록 예외 처리
        }
    }
    
    // 데이터 패킷 전송 메소드
    private void writeCharacteristic(byte[] data) {
        if (bluetoothGatt == null || txCharacteristic == null) {
            connectionCallback.onError("블루투스가 준비되지 않았습니다");
            return;
        }
        
        try {
            // 쓰기 타입을 명시적으로 설정
            txCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            txCharacteristic.setValue(data);
            
            // 쓰기 작업 실행
            bluetoothGatt.writeCharacteristic(txCharacteristic);
            
        } catch (SecurityException e) {
            Log.e(TAG, "블루투스 권한 부족: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "데이터 쓰기 오류: " + e.getMessage());
            connectionCallback.onError("데이터 쓰기 오류");
        }
    }
    
    // 노티피케이션 활성화 메소드
    private void enableNotification(BluetoothGattCharacteristic characteristic) {
        try {
            if (bluetoothGatt == null) {
                return;
            }
            
            // 노티피케이션 활성화
            bluetoothGatt.setCharacteristicNotification(characteristic, true);
            
            // CCCD(Client Characteristic Configuration Descriptor) 설정
            UUID cccdUuid = UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(cccdUuid);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                bluetoothGatt.writeDescriptor(descriptor);
            } else {
                Log.e(TAG, "CCCD 디스크립터를 찾을 수 없음");
            }
        } catch (SecurityException e) {
            Log.e(TAG, "블루투스 권한 부족: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "노티피케이션 활성화 실패: " + e.getMessage());
            connectionCallback.onError("노티피케이션 활성화 실패");
        }
    }
    
    // 배터리 정보 요청
    public void writeBat() {
        if (!isConnected()) {
            connectionCallback.onError("연결되지 않은 상태에서 배터리 정보를 요청할 수 없습니다");
            return;
        }
        
        // @BAT# 명령어 전송
        String batCommand = "@BAT#";
        byte[] data = batCommand.getBytes(StandardCharsets.UTF_8);
        writeCharacteristic(data);
    }
    
    // 측정 시작
    public void writeStep(int step) {
        if (!isConnected()) {
            connectionCallback.onError("연결되지 않은 상태에서 측정을 시작할 수 없습니다");
            return;
        }
        
        // 즉시 측정 상태로 변경
        setStatus(DeviceStatus.MEASURING);
        
        // @START#n$ 명령어 전송
        String stepCommand = "@START#" + step + "$";
        byte[] data = stepCommand.getBytes(StandardCharsets.UTF_8);
        writeCharacteristic(data);
    }
    
    // 수집 시작
    public void writeCollect() {
        if (!isConnected()) {
            connectionCallback.onError("연결되지 않은 상태에서 수집을 시작할 수 없습니다");
            return;
        }
        
        // 데이터 수집 중 상태로 변경
        setStatus(DeviceStatus.DATA_COLLECTING);
        
        String collectCommand = "@SDATA#";
        byte[] data = collectCommand.getBytes(StandardCharsets.UTF_8);
        writeCharacteristic(data);
    }
    
    // 타이머 데이터 전송 요청
    public void writeTimerData() {
        if (!isConnected()) {
            connectionCallback.onError("연결되지 않은 상태에서 타이머 데이터를 요청할 수 없습니다");
            return;
        }
        
        // 데이터 수집 중 상태로 변경
        setStatus(DeviceStatus.DATA_COLLECTING);
        
        // @TDATA# 명령어 전송
        String tDataCommand = "@TDATA#";
        byte[] data = tDataCommand.getBytes(StandardCharsets.UTF_8);
        Log.d(TAG, "[BLE-COMM] " + deviceType.name() + " - @TDATA# 명령 전송");
        writeCharacteristic(data);
    }
    
    // 알람 관련 명령어
    public void writeAlarmStop() {
        if (!isConnected()) {
            connectionCallback.onError("연결되지 않은 상태에서 알람 중지를 요청할 수 없습니다");
            return;
        }
        
        // @ALARMSTOP# 명령어 전송 - 알람 중지 요청
        String alarmStopCommand = "@ALARMSTOP#";
        byte[] data = alarmStopCommand.getBytes(StandardCharsets.UTF_8);
        writeCharacteristic(data);
    }
    
    /**
     * Called by setupCharacteristics 500 ms after notifications are enabled on each new link.
     */
    public void writeAlarmReady() {
        if (!isConnected()) {
            connectionCallback.onError("연결되지 않은 상태에서 알람 준비를 요청할 수 없습니다");
            return;
        }
        
        // @ALARMREADY# 명령어 전송 - 알람 준비 요청
        String alarmReadyCommand = "@ALARMREADY#";
        byte[] data = alarmReadyCommand.getBytes(StandardCharsets.UTF_8);
        writeCharacteristic(data);
    }
    
    /**
     * Closes any earlier link first. autoConnect is false, so this is one direct attempt, and
     * TRANSPORT_LE forces a low-energy link.
     */
    public void connect(BluetoothDevice device, ConnectionCallback callback) {
        // 이미 연결된 GATT가 있다면 먼저 정리
        if (bluetoothGatt != null) {
            closeGatt();
        }
        
        // The new callback is stored before setStatus, so it is the one that receives CONNECTING.
        this.connectionCallback = callback;
        setStatus(DeviceStatus.CONNECTING);
        
        try {
            bluetoothGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            Log.e(TAG, "블루투스 권한 부족: " + e.getMessage());
            setStatus(DeviceStatus.DISCONNECTED);
            connectionCallback.onError("블루투스 권한 부족");
        } catch (Exception e) {
            Log.e(TAG, "연결 시도 중 오류: " + e.getMessage());
            setStatus(DeviceStatus.DISCONNECTED);
            connectionCallback.onError("연결 시도 중 오류");
        }
    }
    
    /**
     * The status is set and the link closed in finally even when disconnect throws. After close
     * the callback usually gets no further events, so the status is set here directly.
     */
    public void disconnect() {
        try {
            if (bluetoothGatt != null) {
                bluetoothGatt.disconnect();
            }
        } catch (SecurityException e) {
            Log.e(TAG, "블루투스 권한 부족: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "연결 해제 중 오류: " + e.getMessage());
        } finally {
            setStatus(DeviceStatus.DISCONNECTED);
            closeGatt();
        }
    }
    
    /**
     * Does not change the status or the collect buffer. Clearing TX makes writeCharacteristic
     * refuse writes until the next setup.
     */
    private void closeGatt() {
        try {
            if (bluetoothGatt != null) {
                bluetoothGatt.close();
                bluetoothGatt = null;
            }
            
            txCharacteristic = null;
            rxCharacteristic = null;
            rxNotifyCharacteristic = null;
            
        } catch (SecurityException e) {
            Log.e(TAG, "블루투스 권한 부족: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "GATT 닫기 오류: " + e.getMessage());
        }
    }
    
    /**
     * Listeners are told only when the value really changes, and not at all until connect has set
     * a callback.
     */
    public void setStatus(DeviceStatus newStatus) {
        if (deviceStatus != newStatus) {
            deviceStatus = newStatus;
            if (connectionCallback != null) {
                connectionCallback.onStatusChanged(newStatus);
            }
        }
    }
    
    /**
     * Needs both an open GATT link and one of three active statuses; CONNECTING, DISCONNECTED and
     * CONNECTION_FAILED all count as not connected.
     */
    public boolean isConnected() {
        return bluetoothGatt != null && (
                deviceStatus == DeviceStatus.CONNECTED ||
                        deviceStatus == DeviceStatus.MEASURING ||
                        deviceStatus == DeviceStatus.DATA_COLLECTING);
    }
    
    public DeviceStatus getStatus() {
        return deviceStatus;
    }
    
    public DeviceType getDeviceType() {
        return deviceType;
    }
    
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // CONNECTED is set before discovery, so isConnected is true while TX is still null;
            // writes sent in that gap fail writeCharacteristic's null check.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                setStatus(DeviceStatus.CONNECTED);
                try {
                    bluetoothGatt.discoverServices();
                } catch (SecurityException e) {
                    Log.e(TAG, "블루투스 권한 부족: " + e.getMessage());
                    connectionCallback.onError("블루투스 서비스 탐색 권한이 없습니다");
                    setStatus(DeviceStatus.DISCONNECTED);
                    closeGatt();
                } catch (Exception e) {
                    Log.e(TAG, "서비스 탐색 오류: " + e.getMessage());
                    connectionCallback.onError("서비스 탐색 중 오류 발생");
                    setStatus(DeviceStatus.CONNECTION_FAILED);
                    closeGatt();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                setStatus(DeviceStatus.DISCONNECTED);
                closeGatt();
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                setStatus(DeviceStatus.CONNECTING);
            } else {
                // Any other state matters only when status reports a failure, in which case the
                // link is torn down.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    connectionCallback.onError("연결 상태 변경 실패: " + status);
                    setStatus(DeviceStatus.CONNECTION_FAILED);
                    closeGatt();
                }
            }
        }
        
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 서비스 탐색 성공 후 MTU 요청
                try {
                    // Setup goes on in onMtuChanged whether or not the MTU change works; setup
                    // runs straight away only when this call throws.
                    bluetoothGatt.requestMtu(512);
                    Log.d(TAG, "[BLE-COMM] " + deviceType.name() + " - MTU 512 바이트 요청");
                } catch (Exception e) {
                    Log.e(TAG, "MTU 요청 실패: " + e.getMessage());
                    // MTU 요청 실패시 기본값으로 진행
                    setupCharacteristics(gatt);
                }
            } else {
                connectionCallback.onError("서비스 탐색 실패: " + status);
                setStatus(DeviceStatus.CONNECTION_FAILED);
                closeGatt();
            }
        }
        
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "[BLE-COMM] " + deviceType.name() + " - MTU 변경 성공: " + mtu + " 바이트");
            } else {
                Log.w(TAG, "[BLE-COMM] " + deviceType.name() + " - MTU 변경 실패, 기본값 사용");
            }
            // Called after both success and failure, so the characteristics are set up with
            // whatever MTU is in effect.
            setupCharacteristics(gatt);
        }
        
        // If the service is missing, onError is raised but the link stays open and the status is
        // left unchanged.
        private void setupCharacteristics(BluetoothGatt gatt) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            if (service != null) {
                // TX 특성 설정
                txCharacteristic = service.getCharacteristic(TX_CHARACTERISTIC_UUID);
                // RX 특성 설정
                rxCharacteristic = service.getCharacteristic(RX_CHARACTERISTIC_UUID);
                
                // 노티피케이션 활성화
                enableNotification(rxCharacteristic);
                
                // 알람 초기화
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        writeAlarmReady();
                    }
                }, 500); // 500ms 후 실행
            } else {
                connectionCallback.onError("필요한 서비스가 발견되지 않았습니다");
            }
        }
        
        // Android 13 이상용
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Only RX packets enter the parse and collect path.
            if (characteristic.getUuid().equals(RX_CHARACTERISTIC_UUID)) {
                processDataPacket(value);
            } else if (characteristic.getUuid().equals(ALARM_CHARACTERISTIC_UUID)) {
                // 긴급 알람 데이터는 로그만 남김
                Log.w(TAG, "🚨 " + deviceType.name() + " 긴급 알람 데이터 수신");
            } else {
                connectionCallback.onDataReceived(value);
            }
        }
        
        // Android 13 미만용
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // On API 33 and above the three-argument overload gets the value itself, so this one
            // forwards only on older versions and each packet is handled once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) { // Android 13(API 33) 미만
                byte[] dataValue = characteristic.getValue();
                onCharacteristicChanged(gatt, characteristic, dataValue);
            }
        }
        
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed write only raises onError; the status and the collect state stay as they
            // were.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                connectionCallback.onError("데이터 쓰기 실패: " + status);
            }
        }
        
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // CCCD 디스크립터 쓰기 완료 - 추가 작업 없음
        }
    };
}
