/*
 * Tells devices apart by side, with exactly two values: LEFT and RIGHT.
 */
package com.velrilin.ble;

public enum DeviceType {
    LEFT,
    RIGHT
}
