/*
 * Checks a remote JSON descriptor for a newer app version, downloads the APK it names on a
 * background thread with a progress notification, optionally checks the file's SHA-256, and hands
 * the file to the system package installer. fetchInfo does blocking network I/O, so it needs to
 * run off the main thread; its result is compared with currentVersion via isNewer before
 * startDownload is called. The downloading flag is the only mutable state and allows at most one
 * download per process. Progress uses NOTIFY_ID while result messages use NOTIFY_ID + 1, so they
 * do not replace each other.
 */
package com.brimelix.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Auto-Update: fragt die version.json auf dem Update-Server ab und lädt neuere
 * APKs im Hintergrund herunter. Die Installation startet danach über den
 * System-Installer (sofern Jarvis Apps installieren darf).
 *
 * version.json-Format auf dem Update-Server:
 *   { "version": "1.2.3", "url": "https://…/app.apk", "sha256": "optional" }
 */
object AutoUpdater {

    private const val CHECK_URL = "https://203.0.113.10/apk/version.json"
    private const val CHANNEL = "jarvis_update"
    /**
     * Id of the progress notification; push posts under NOTIFY_ID + 1 so that a final message
     * survives nm.cancel(NOTIFY_ID).
     */
    private const val NOTIFY_ID = 42

    /**
     * Fields come straight from the JSON, where a missing key becomes an empty string; an empty
     * sha256 turns off the hash check in startDownload.
     */
    data class VersionInfo(val version: String, val url: String, val sha256: String)

    /**
     * Set by startDownload through compareAndSet and cleared on the worker thread when the
     * download ends, whether it succeeded or failed.
     */
    private val downloading = AtomicBoolean(false)

    /**
     * Returns "0" when the package lookup fails or versionName is null; parse reads that as 0.0.0,
     * so any higher server version counts as newer.
     */
    fun currentVersion(ctx: Context): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "0"
    } catch (_: Exception) { "0" }

    /** version.json vom Update-Server holen (null bei Fehler / kein Netz). */
    fun fetchInfo(): VersionInfo? = try {
        // A set system property overrides the built-in address; a non-200 status, a timeout or
        // malformed JSON all end in null.
        val conn = URL(System.getProperty("jarvis.update.url", CHECK_URL)).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000; conn.readTimeout = 8000
        if (conn.responseCode == 200) {
            val o = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            VersionInfo(o.optString("version", ""), o.optString("url", ""), o.optString("sha256", ""))
        } else null
    } catch (_: Exception) { null }

    /**
     * Keeps only the first three dot-separated parts, and a missing or non-numeric part becomes 0,
     * so "1.2" gives [1,2,0] and "1.2.3-beta" also gives [1,2,0].
     */
    private fun parse(v: String): IntArray {
        val p = v.trim().split(".")
        return intArrayOf(p.getOrNull(0)?.toIntOrNull() ?: 0,
                          p.getOrNull(1)?.toIntOrNull() ?: 0,
                          p.getOrNull(2)?.toIntOrNull() ?: 0)
    }
    /**
     * Compares major, then minor, then patch: isNewer("1.10.0", "1.9.5") is true because 10 > 9 in
     * the second position, and equal versions return false.
     */
    fun isNewer(server: String, current: String): Boolean {
        val s = parse(server); val c = parse(current)
        return s[0] > c[0] || (s[0] == c[0] && (s[1] > c[1] || (s[1] == c[1] && s[2] > c[2])))
    }

    /** Lädt die neue APK und zeigt eine Download-Benachrichtigung mit Fortschritt. */
    fun startDownload(ctx: Context, info: VersionInfo) {
        // A call made while a download is running returns silently, without any notification.
        if (!downloading.compareAndSet(false, true)) return   // kein 2. Download parallel
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createChannel(ctx)
        // The worker thread reuses and mutates this same builder for each progress update, and
        // setOnlyAlertOnce keeps those repeated notify calls from alerting again.
        val n = notif(ctx, "Lade Jarvis v${info.version} …")
            .setOnlyAlertOnce(true)
            .setProgress(100, 0, false)
        nm.notify(NOTIFY_ID, n.build())

        Thread {
            // The path is fixed, so each download overwrites the previous file; install only works
            // if the FileProvider configuration covers this path, otherwise getUriForFile throws
            // and install returns false.
            val apk = File(ctx.filesDir, "update/jarvis.apk")
            // ok is true only if the stream was copied completely and, when a hash was given, its
            // hex digest matches without regard to case; any exception, including the IOException
            // that inputStream throws on an HTTP error status, gives false.
            val ok = try {
                apk.parentFile?.mkdirs()
                val conn = URL(info.url).openConnection() as HttpURLConnection
                conn.connectTimeout = 15000; conn.readTimeout = 60000
                // The value is -1 when the server sends no length; progress updates are then
                // skipped and the bar stays at 0 %.
                val total = conn.contentLengthLong
                val inp = conn.inputStream
                try { apk.outputStream().use { out ->
                    val buf = ByteArray(65536); var read: Long = 0; var len: Int
                    while (inp.read(buf).also { len = it } >= 0) {
                        out.write(buf, 0, len); read += len
                        if (total > 0) {
                            // 3,000,000 bytes read of 12,000,000 gives 25; multiplying before
                            // dividing, in Long, keeps the integer result exact without overflow.
                            val pct = (read * 100 / total).toInt()
                            n.setProgress(100, pct, false)
                            n.setContentText("Lade Update … $pct %")
                            nm.notify(NOTIFY_ID, n.build())
                        }
                    }
                } } finally { inp.close(); conn.disconnect() }
                // Integrität prüfen (falls sha256 angegeben)
                info.sha256.isBlank() || sha256(apk).equals(info.sha256, true)
            } catch (_: Exception) { false }

            // The progress notification is removed and the flag cleared before any install prompt,
            // so a new startDownload is accepted even while the installer is open.
            nm.cancel(NOTIFY_ID)
            downloading.set(false)
            if (ok) {
                // If the user's per-app install permission is off, the APK stays on disk, but the
                // user has to trigger the update again, which downloads the file anew.
                if (canInstall(ctx)) {
                    push(ctx, "Jarvis v${info.version}", "Update wird installiert …")
                    install(ctx, apk)
                } else {
                    push(ctx, "Update bereit",
                        "Bitte erlaube Jarvis, Apps zu installieren, dann nochmal aktualisieren.")
                    openInstallSettings(ctx)
                }
            } else {
                // Removes a partial or hash-mismatched file; a failing delete is ignored.
                try { apk.delete() } catch (_: Exception) {}
                push(ctx, "⚠ Update fehlgeschlagen",
                    "Download oder Prüfung fehlgeschlagen – bitte später erneut versuchen.")
            }
        }.start()
    }

    // ── Install-Erlaubnis (Unknown Sources) ───────────────────────────────────

    fun canInstall(ctx: Context): Boolean =
        ctx.packageManager.canRequestPackageInstalls()

    /**
     * Opens this package's unknown-sources permission page; NEW_TASK is needed because ctx may not
     * be an Activity, and a missing settings screen is swallowed.
     */
    fun openInstallSettings(ctx: Context) {
        try {
            val i = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${ctx.packageName}"))
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(i)
        } catch (_: Exception) {}
    }

    /**
     * Shares the APK through a content URI with temporary read permission, because the installer
     * cannot read the app's private files directly; startDownload ignores the Boolean result.
     */
    private fun install(ctx: Context, apk: File): Boolean = try {
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", apk)
        val i = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ctx.startActivity(i)
        true
    } catch (_: Exception) { false }

    /**
     * Reads the file in 64 KiB chunks and returns the digest as 64 lowercase hex characters, which
     * startDownload compares without regard to case.
     */
    private fun sha256(f: File): String {
        val d = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { inp ->
            val buf = ByteArray(65536); var len: Int
            while (inp.read(buf).also { len = it } >= 0) d.update(buf, 0, len)
        }
        return d.digest().joinToString("") { "%02x".format(it) }
    }

    // ── Benachrichtigungen ────────────────────────────────────────────────────

    private fun createChannel(ctx: Context) {
        // Creating a channel that already exists changes nothing, so it is safe to call this
        // before every notification.
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Jarvis Update", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    private fun notif(ctx: Context, text: String): Notification.Builder {
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is mandatory for
        // PendingIntents when targeting Android 12 or later.
        val pi = PendingIntent.getActivity(ctx, 0,
            Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_mic)
            .setContentTitle("Jarvis")
            .setContentText(text)
            .setContentIntent(pi)
    }

    /**
     * Posts a dismissable message under NOTIFY_ID + 1, replacing any earlier result message; every
     * exception is swallowed.
     */
    private fun push(ctx: Context, title: String, text: String) {
        try {
            createChannel(ctx)
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val pi = PendingIntent.getActivity(ctx, 0,
                Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val n = Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_mic)
                .setContentTitle(title).setContentText(text)
                .setContentIntent(pi).setAutoCancel(true).build()
            nm.notify(NOTIFY_ID + 1, n)
        } catch (_: Exception) {}
    }
}
