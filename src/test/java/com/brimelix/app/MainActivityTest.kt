/*
 * Drives MainActivity under Robolectric against a StubServer. start() points the model and update
 * URLs at the stub before building the activity, because onCreate begins the model check at once.
 * tapUpdate() clicks the button and waits for the check's result line. The tests cover the ready
 * model and the three update outcomes.
 */
package com.brimelix.app

import android.widget.Button
import android.widget.TextView
import com.brimelix.app.stubs.StubServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * A var so a test can swap in a server that offers another version.
     */
    private var stub = StubServer("1.0.1")

    @After
    fun stop() = stub.close()

    private fun start(updatePath: String = "/version.json"): MainActivity {
        System.setProperty("jarvis.model.url", stub.base + "/model.zip")
        System.setProperty("jarvis.update.url", stub.base + updatePath)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /** Taps updateBtn and waits for the update check's own log line. */
    private fun MainActivity.tapUpdate(): String {
        findViewById<Button>(R.id.updateBtn)!!.performClick()
        // The first log line ends in an ellipsis and does not count; each of the three outcome
        // lines ends with a period.
        waitFor { text(R.id.logText).lines().any { it.endsWith(".") } }
        return text(R.id.logText)
    }

    @Test
    fun startBindsViewsAndReadiesModel() {
        val a = start()
        waitFor { "✓" in a.text(R.id.modelState) }
        assertEquals("Sprachmodell bereit ✓", a.text(R.id.modelState))
        assertTrue(a.text(R.id.logText).contains("Download fertig – entpacke …"))
        assertEquals("Update", a.findViewById<Button>(R.id.updateBtn)!!.text)
    }

    @Test
    fun updateButtonDownloadsNewerVersion() {
        val app = RuntimeEnvironment.getApplication()
        // Without install permission the download ends at the settings screen, which is the
        // started activity waited for below.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)  // kept across tests
        val a = start()
        assertTrue(a.tapUpdate().contains("Neue Version 1.0.1 gefunden (installiert: 1.0)."))
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertTrue(File(app.filesDir, "update/jarvis.apk").exists())
    }

    @Test
    fun updateButtonReportsCurrentOrUnreachable() {
        stub.close()
        // Offers 1.0, the same as the installed version the tests expect, so the check finds
        // nothing newer.
        stub = StubServer("1.0")
        assertTrue(start().tapUpdate().contains("Version 1.0 ist aktuell."))
        assertTrue(start("/missing").tapUpdate().contains("Update-Server nicht erreichbar."))
    }
}
