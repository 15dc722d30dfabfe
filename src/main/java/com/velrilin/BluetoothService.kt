package com.velrilin

fun ByteArray.toHexString(): String {
    // Each byte becomes two uppercase hex digits with no separator: [0x0A, 0xFF] gives "0AFF".
    return joinToString("") { "%02X".format(it) }
}
