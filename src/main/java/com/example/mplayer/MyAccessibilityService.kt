/*
 * Declares an accessibility service that only logs when it connects and when it is interrupted,
 * because onAccessibilityEvent ignores every event it receives.
 */
package com.example.mplayer

import android.accessibilityservice.AccessibilityService
import android.util.Log
import android.view.accessibility.AccessibilityEvent

class MyAccessibilityService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        Log.d("MPlayerService", "Serviço de Acessibilidade Conectado!")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
    }

    override fun onInterrupt() {
        Log.d("MPlayerService", "Serviço Interrompido")
    }
}
