/*
 * Drives the download network gate through MainActivity with Wi-Fi off. A download on mobile data
 * either asks before using data or, with the Wi-Fi-only switch on, offers to wait. No service may
 * start until the user agrees or Wi-Fi comes back, and the gate's network callbacks are released
 * once it starts by itself. A third test ties the Wi-Fi-only switches on the main screen and in
 * settings to the setting stored through PendingJob.
 */
package com.altavo.app

import android.net.ConnectivityManager
import android.widget.Switch
import com.altavo.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

// Job 8: the network gate.
@RunWith(RobolectricTestRunner::class)
class NetworkGateTest {
    /**
     * Sets the switch, then cuts Wi-Fi, then analyses a page on the test site. The download tap
     * therefore reaches the gate with an analysis in hand, and the caller reads the dialog it
     * raises.
     */
    private fun analyzedOnData(wifiOnly: Boolean): MainActivity {
        val a = launch()
        a.uiRoot.wifiSwitch.isChecked = wifiOnly
        Host.network(wifi = false)
        a.analyzeLink("$SITE/page.html")
        a.download.performClick()
        return a
    }

    @Test fun meteredDataAsksFirstWithTheSize() {
        analyzedOnData(wifiOnly = false)
        assertTrue(dialogTexts().containsAll(listOf("تحميل على باقة الموبايل؟",
            NetGuard.meteredWarning(null))))
        // Nothing has been started while the question is open. The service starts only after the
        // data button is tapped.
        assertNull(shadowOf(app).peekNextStartedService())
        tapDialog("تحميل على الباقة")
        awaitFinal()
        assertTrue(DownloadBus.state.done)
    }

    @Test fun wifiOnlyWaitsForWifiAndThenStartsByItself() {
        val a = analyzedOnData(wifiOnly = true)
        assertTrue(dialogTexts().containsAll(listOf("وضع «واي فاي بس» شغال", "استنى الواي فاي", "حمّل على الباقة دلوقتي", "إلغاء")))
        tapDialog("استنى الواي فاي")
        assertEquals(NetGuard.waitingText(), a.status.text.toString())
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val callbacks = shadowOf(cm).networkCallbacks
        // A capability change while still on data must not start anything. The same callback
        // arguments later start the download, so the gate goes by the current network state and
        // not by the callback alone.
        callbacks.forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(1), ShadowNetworkCapabilities.newInstance()) }
        Host.pump()
        assertNull(shadowOf(app).peekNextStartedService())
        Host.network(wifi = true)
        // The same callback with Wi-Fi now on starts the download without a tap, and afterwards no
        // network callback is left registered.
        callbacks.forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(1), ShadowNetworkCapabilities.newInstance()) }
        awaitFinal()
        assertTrue(DownloadBus.state.done)
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }

    @Test fun wifiOnlySwitchesOnTheMainScreenAndInSettingsStayInStep() {
        val a = launch()
        a.uiRoot.wifiSwitch.isChecked = true
        a.uiRoot.view.find("الإعدادات")!!.performClick()
        val inSettings = dialog!!.window!!.decorView.findViewWithTag<Switch>("settingsWifi")
        assertTrue(inSettings.isChecked)
        // Unchecking the switch in settings also unchecks the main switch and clears the stored
        // preference.
        inSettings.isChecked = false
        assertFalse(a.uiRoot.wifiSwitch.isChecked)
        assertFalse(PendingJob.getWifiOnly(a))
    }
}
