package com.altavo.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EngineTextTest {
    @Test fun errorOfKeepsTheLastErrorsElseTheLastNonWarningLines() {
        assertEquals("ERROR: y\nERROR: z", EngineText.errorOf("WARNING: a\nERROR: x\nERROR: y\n  ERROR: z  \n", 1))
        assertEquals("b\nc\nd", EngineText.errorOf("a\nWARNING: w\nb\nc\nd", 1))
        assertEquals("WARNING: v\nWARNING: w", EngineText.errorOf("WARNING: u\nWARNING: v\nWARNING: w", 1))
        assertEquals("exit 137", EngineText.errorOf(" \n", 137))
    }

    @Test fun friendlyTakesTheFirstMatchingCaseInItsOrder() {
        assertEquals(EngineText.friendly("DRM protected; not available in your country"), EngineText.friendly("This video is DRM protected"))
        assertTrue(EngineText.friendly("ERROR: Private video. Sign in if you've been granted access").startsWith("المنصة بتبلّغ إن الفيديو خاص"))
        assertTrue(EngineText.friendly("Sign in to confirm you're not a bot").startsWith("المنصة طلبت التحقق إنك مش روبوت"))
        assertEquals("مفيش اتصال بالإنترنت أو الموقع مش متاح.", EngineText.friendly("Read timed out; HTTP Error 403: Forbidden"))
        assertEquals("المنصة رفضت الوصول (خطأ 403). جرّب بعد شوية أو رابط تاني.", EngineText.friendly("\u001B[0;31mERROR:\u001B[0m HTTP Error 403: Forbidden"))
        assertEquals("فشل: [x] boom", EngineText.friendly("ERROR: [x] boom; please report this issue on  https://github.com/yt-dlp/yt-dlp/issues?q= , filling out the appropriate issue template. Confirm you are on the latest version using  yt-dlp -U"))
    }

    @Test fun redactDropsSecretsPathsAndIdentifiers() {
        val out = EngineText.redact("Cookie: sid=1\nGET https://v.example.com/watch?v=abc&token=x\napi_key=K9 mail a.b@c.io " +
            "/data/user/0/com.altavo.app/files/x /data/data/com.altavo.app/cache /storage/emulated/0/Download/a.mp4 " +
            "0123456789abcdef0123456789abcdef " + "Z".repeat(40) + " 1234567890123")
        assertEquals("Cookie: <redacted>\nGET https://v.example.com/<path-removed>\napi_key=<redacted> mail <email> " +
            "<app>/files/x <app>/cache <storage> <hex> <long-id> <id>", out)
        assertEquals(8000, EngineText.redact("x ".repeat(5000)).length)
    }
}
