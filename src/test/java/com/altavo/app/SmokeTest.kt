package com.altavo.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun opens() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("1.0.0", a.packageManager.getPackageInfo(a.packageName, 0).versionName)
        println("STATUS=" + a.status.text)
    }
}
