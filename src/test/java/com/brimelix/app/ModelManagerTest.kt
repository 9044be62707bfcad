/*
 * Tests ModelManager.ensure against a StubServer, collecting its log lines and progress
 * percentages in lists. The model URL is set as a system property before each call.
 */
package com.brimelix.app

import com.brimelix.app.stubs.StubServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ModelManagerTest {

    private val stub = StubServer("1.0")
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * The download target that ensure must delete after unpacking, both on success and on a
     * refused archive.
     */
    private val zip = File(ctx.cacheDir, "vosk-model.zip")
    private val log = mutableListOf<String>()
    private val progress = mutableListOf<Int>()

    @After
    fun stop() = stub.close()

    private fun ensure(path: String): Boolean {
        System.setProperty("jarvis.model.url", stub.base + path)
        return ModelManager.ensure(ctx, { log += it }) { pct, _ -> progress += pct }
    }

    @Test
    fun downloadsAndUnpacksModel() {
        assertTrue(ensure("/model.zip"))
        assertTrue(ModelManager.isReady(ctx))
        assertEquals(100, progress.last())
        assertFalse(zip.exists())
    }

    @Test
    fun presentModelIsNotDownloaded() {
        // With am and conf present, ensure must succeed without a download, which the 404 URL
        // would otherwise make fail.
        File(ModelManager.modelDir(ctx), "am").mkdirs()
        File(ModelManager.modelDir(ctx), "conf").mkdirs()
        assertTrue(ensure("/missing"))
        assertEquals(listOf("Vosk-Modell vorhanden ✓"), log)
    }

    @Test
    fun zipSlipEntryIsRefused() {
        // An entry named ../evil.txt points above the folder it unpacks into. ensure must refuse
        // it and still remove the downloaded zip.
        stub.files["/evil.zip"] = StubServer.zip(mapOf("../evil.txt" to "outside"))
        assertFalse(ensure("/evil.zip"))
        assertFalse(File(ctx.filesDir.parentFile, "evil.txt").exists())
        assertFalse(zip.exists())
        assertTrue(log.last().startsWith("❌ Modell-Download fehlgeschlagen: Zip-Slip"))
    }

    @Test
    fun serverErrorFails() {
        assertFalse(ensure("/missing"))
        assertFalse(ModelManager.isReady(ctx))
        assertTrue(log.last().startsWith("❌ Modell-Download fehlgeschlagen"))
    }
}
