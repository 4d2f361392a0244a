/*
 * Checks the manifest declaration of MyAccessibilityService, and that DebugManager fills and
 * clears its DebugInfo state.
 */
package com.example.mplayer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import com.example.mplayer.engine.DebugManager
import com.example.mplayer.model.DebugInfo
import com.example.mplayer.model.PlaylistItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServicoEDebugTest {

    // Job 11: o sistema acha o serviço pela ação, protegido pela permissão, com a config do meta-data
    @Test
    fun servicoDeAcessibilidadeDeclarado() {
        val intent = Intent("android.accessibilityservice.AccessibilityService").setPackage(app.packageName)
        // single() requires exactly one matching service in the package.
        val info = app.packageManager.queryIntentServices(intent, PackageManager.GET_META_DATA).single().serviceInfo

        assertEquals(MyAccessibilityService::class.java.name, info.name)
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, info.permission)
        val xml = info.loadXmlMetaData(app.packageManager, "android.accessibilityservice")!!
        // Skips to the first start tag, whose name must be accessibility-service.
        while (xml.next() != org.xmlpull.v1.XmlPullParser.START_TAG) { }
        assertEquals("accessibility-service", xml.name)
    }

    // Job 12: atualizar() preenche o DebugInfo (tipo com inicial maiúscula) e limpar() esvazia
    @Test
    fun debugManagerPreencheELimpa() {
        val debug = DebugManager()
        debug.atualizar(PlaylistItem(1, "video", "Clip", 10), index = 2, total = 5, timeLeft = 7, nomePonto = "Loja Centro")
        // The type video becomes Video. The other values land in the order nome, index, total,
        // type, time left.
        assertEquals(DebugInfo("Loja Centro", 2, 5, "Video", 7), debug.debugInfo.value)

        debug.limpar()
        assertNull(debug.debugInfo.value)
    }
}
