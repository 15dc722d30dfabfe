/*
 * After boot, starts BluetoothService only if StorageManager has stored MAC addresses, and ignores
 * any other action. On Android 8.0 and later it uses startForegroundService, which obliges the
 * service to call startForeground soon, as BluetoothService does in onCreate.
 */
package com.velrilin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

/**
 * 부팅 완료 시 BluetoothService 자동 시작을 위한 BroadcastReceiver
 */
class BootReceiver : BroadcastReceiver() {
    
    companion object {
        private const val TAG = "BootReceiver"
    }
    
    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "부팅 완료 수신: ${intent.action}")
        
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED -> {
                // MAC 주소가 저장되어 있는지 확인
                val storageManager = StorageManager.getInstance(context)
                
                // Without stored addresses the service would stop itself in onStartCommand, so it
                // is not started at all.
                if (storageManager.hasMacAddresses()) {
                    Log.d(TAG, "저장된 MAC 주소 발견 - BluetoothService 시작")
                    
                    // BluetoothService 시작
                    val serviceIntent = Intent(context, BluetoothService::class.java)
                    
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(serviceIntent)
                    } else {
                        context.startService(serviceIntent)
                    }
                } else {
                    Log.d(TAG, "저장된 MAC 주소가 없음 - 서비스 시작하지 않음")
                }
            }
        }
    }
}
