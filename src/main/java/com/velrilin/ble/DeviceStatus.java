/*
 * Device states, covering scanning and connecting, retries or failure, and then measuring and
 * collecting data.
 */
package com.velrilin.ble;

public enum DeviceStatus {
    DISCONNECTED,
    SCANNING,
    FOUND,
    NOT_FOUND,
    CONNECTING,
    CONNECTED,
    RETRYING,
    CONNECTION_FAILED,
    MEASURING,
    DATA_COLLECTING
}
