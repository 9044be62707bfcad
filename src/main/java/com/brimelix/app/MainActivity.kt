/*
 * Runs the home screen: on create it binds the views and starts a background thread that makes
 * sure the speech model is present. The update button starts a second thread that fetches version
 * info and may start a download. Both threads change the screen only through log and state, which
 * post their work to the UI thread.
 */
package com.brimelix.app

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

/**
 * Startbildschirm: zeigt den Zustand des Sprachmodells, das Protokoll und
 * bietet die Update-Prüfung an.
 */
class MainActivity : Activity() {

    private var modelState: TextView? = null
    private var logText: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        modelState = findViewById(R.id.modelState)
        logText = findViewById(R.id.logText)
        findViewById<Button>(R.id.updateBtn)?.setOnClickListener { checkUpdate() }

        state("Prüfe Sprachmodell …")
        // ModelManager.ensure blocks while it downloads and unpacks, so it runs off the UI thread.
        // Its progress callback uses only the percentage.
        Thread {
            val ok = ModelManager.ensure(this, ::log) { pct, _ -> state("Lade Modell … $pct %") }
            state(if (ok) "Sprachmodell bereit ✓" else "Sprachmodell fehlt ❌")
        }.start()
    }

    private fun checkUpdate() = Thread {
        log("Suche nach Updates …")
        val info = AutoUpdater.fetchInfo()
        val current = AutoUpdater.currentVersion(this)
        when {
            info == null -> log("Update-Server nicht erreichbar.")
            AutoUpdater.isNewer(info.version, current) -> {
                log("Neue Version ${info.version} gefunden (installiert: $current).")
                AutoUpdater.startDownload(this, info)
            }
            else -> log("Version $current ist aktuell.")
        }
    }.start()

    private fun log(line: String) = runOnUiThread { logText?.append(line + "\n") }

    private fun state(text: String) = runOnUiThread { modelState?.text = text }
}
