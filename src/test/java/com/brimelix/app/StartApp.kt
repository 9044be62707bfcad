package com.brimelix.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.brimelix.app.stubs.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric, its host here, against the stand-in server
 * (stubs/): `mvn -B test -Dtest=StartApp`. Prints the screen's texts after the
 * model check, and again after a tap on updateBtn, with what was handed over.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() = StubServer("1.0.1").use { stub ->
        System.setProperty("jarvis.model.url", stub.base + "/model.zip")
        System.setProperty("jarvis.update.url", stub.base + "/version.json")
        val app: Application = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val state = activity.findViewById<TextView>(R.id.modelState)!!
        val button = activity.findViewById<Button>(R.id.updateBtn)!!
        val log = activity.findViewById<TextView>(R.id.logText)!!
        // This also stops on ❌, so a failed model load is still printed rather than waited on for
        // 20 s.
        waitFor { "✓" in state.text || "❌" in state.text }
        println("\n== ${app.getString(R.string.app_name)}\n[modelState] ${state.text}\n[updateBtn] ${button.text}\n[logText]\n${log.text}")
        button.performClick()
        // Either the installer or the install-permission settings screen counts as handed over.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        println("== nach Tippen auf updateBtn\n[logText]\n${log.text}")
        for (n in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications)
            println("[Benachrichtigung] ${n.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        // nextStartedActivity removes the intent it returns. With none started, this prints
        // "null".
        println("[gestartet] ${shadowOf(app).nextStartedActivity?.let { "${it.action} ${it.dataString}" }}\n")
    }
}

/** Idles the main looper until [done] holds, for at most 20 s of background work. */
fun waitFor(done: () -> Boolean) {
    // 20000 ms = 20 s. On timeout this returns quietly, and the caller's assertions then report
    // the failure.
    val end = System.currentTimeMillis() + 20000
    while (!done() && System.currentTimeMillis() < end) {
        // Work posted with runOnUiThread runs only when the main looper is idled. Without this,
        // the text views would never change.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    // Runs tasks posted during the last sleep, after done() last returned false.
    shadowOf(Looper.getMainLooper()).idle()
}
