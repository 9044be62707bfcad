/*
 * Tests AutoUpdater under Robolectric against a local StubServer that offers version 1.0.1. It
 * covers version comparison, reading version.json and the three ways startDownload ends. The
 * update URL is set through a system property before each fetch. download() idles the main looper
 * until startDownload either starts an activity or posts its failure notification.
 */
package com.brimelix.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import com.brimelix.app.stubs.StubServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AutoUpdaterTest {

    private val stub = StubServer("1.0.1")
    private val ctx = RuntimeEnvironment.getApplication()
    private val apk = File(ctx.filesDir, "update/jarvis.apk")

    @After
    fun stop() = stub.close()

    private fun fetch(path: String): AutoUpdater.VersionInfo? {
        System.setProperty("jarvis.update.url", stub.base + path)
        return AutoUpdater.fetchInfo()
    }

    /** Runs startDownload and waits for its outcome: what it starts, or the warning. */
    private fun download(info: AutoUpdater.VersionInfo, mayInstall: Boolean = false): Intent? {
        // With install permission the download ends at the installer; without it, at the settings
        // screen.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(mayInstall)  // kept across tests
        AutoUpdater.startDownload(ctx, info)
        waitFor { shadowOf(ctx).peekNextStartedActivity() != null || title() == "⚠ Update fehlgeschlagen" }
        return shadowOf(ctx).nextStartedActivity
    }

    /**
     * Reads the title of notification 43, where these tests expect startDownload to report; null
     * while none is posted.
     */
    private fun title() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        .getNotification(43)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    @Test
    fun isNewerComparesMajorMinorPatch() {
        assertTrue(AutoUpdater.isNewer("2.0.0", "1.9.9"))
        // Parts compare as numbers from the left, so minor 1 beats minor 0 before patch 9 is
        // looked at.
        assertTrue(AutoUpdater.isNewer("1.1", "1.0.9"))
        assertTrue(AutoUpdater.isNewer("1.0.1", "1.0"))
        // A shorter version with the same leading parts is not newer.
        assertFalse(AutoUpdater.isNewer("1.0", "1.0.0"))
        assertFalse(AutoUpdater.isNewer("1.0.0", "1.0.1"))
        assertFalse(AutoUpdater.isNewer("0.9.9", "1.0"))
        assertTrue(AutoUpdater.isNewer("1.x.1", "1.0"))
    }

    @Test
    fun fetchInfoReadsVersionJsonOrGivesNull() {
        val info = fetch("/version.json")!!
        assertEquals("1.0.1", info.version)
        assertEquals(stub.base + "/app.apk", info.url)
        // A hex SHA-256 digest has 64 characters.
        assertEquals(64, info.sha256.length)
        // The stub answers 404 for unknown paths, and fetchInfo turns that into null.
        assertNull(fetch("/missing"))
    }

    @Test
    fun verifiedUpdateGoesToInstaller() {
        val i = download(fetch("/version.json")!!, mayInstall = true)!!
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        // The installer gets a content URI from the app's file provider, not a file path.
        assertTrue(i.data.toString().startsWith("content://com.brimelix.app.fileprovider/"))
        assertTrue(apk.exists())
    }

    @Test
    fun withoutInstallPermissionOpensSettings() {
        val i = download(fetch("/version.json")!!)!!
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.action)
        assertEquals("package:com.brimelix.app", i.dataString)
        assertEquals("Update bereit", title())
    }

    @Test
    fun shaMismatchWarnsAndDeletesFile() {
        // A two-character checksum can never equal the 64-digit digest of app.apk. The check
        // fails, nothing is started and download() stops waiting when the warning appears.
        assertNull(download(AutoUpdater.VersionInfo("9.9.9", stub.base + "/app.apk", "00")))
        assertEquals("⚠ Update fehlgeschlagen", title())
        assertFalse(apk.exists())
    }
}
