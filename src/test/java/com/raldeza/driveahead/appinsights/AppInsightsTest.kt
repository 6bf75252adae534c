/*
 * Checks the app-insights pieces against Robolectric's context. It covers Config JSON parsing with
 * defaults, ConfigStorage in shared preferences, and DurableLongStore, which keeps a number in a
 * file name under noBackupFilesDir. It also covers EventDeduper's bounded memory, the JSON output
 * of events, configurations and device info, and Logger's rotation and pruning under
 * filesDir/logs. Each test sets up its own files or preferences and reads the results back both
 * through the API and from the raw store.
 */
package com.raldeza.driveahead.appinsights

import android.content.Context
import android.os.Looper
import com.raldeza.driveahead.appinsights.log.Logger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppInsightsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the preferences again; ConfigStorage keeps its JSON under the
     * "Config" key.
     */
    private val prefs get() = context.getSharedPreferences("com.drarovex.app.panel_sdk", Context.MODE_PRIVATE)

    @Test
    fun configJsonDefaultsMissingFieldsAndRejectsGarbage() {
        // An empty object gives the defaults: three flags true, timestamp 0 and consentSynced
        // null. In the second case the absent second field, isCollectionEnabled, stays true, while
        // debug and consent take the first and third places.
        assertEquals(Config(true, true, true, 0, null), Config.fromJson("{}"))
        assertEquals(Config(false, true, false, 7, true),
            Config.fromJson("""{"debug":false,"consent":false,"consentTimestamp":7,"consentSynced":true}"""))
        // An explicit JSON null stays null, and text that is not JSON gives no Config at all.
        assertNull(Config.fromJson("""{"consentSynced":null}""")!!.consentSynced)
        assertNull(Config.fromJson("not json"))
    }

    @Test
    fun configStorageRoundTripsAndWritesOnlyChanges() {
        assertEquals(ConfigStorage.default(), ConfigStorage.get(context))
        // Unparseable stored JSON reads back as the default instead of failing.
        prefs.edit().putString("Config", "{broken").commit()
        assertEquals(ConfigStorage.default(), ConfigStorage.get(context))

        val saved = Config(false, true, false, 42, null)
        ConfigStorage.save(saved, context)
        assertEquals(saved, ConfigStorage.get(context))
        // A null consentSynced is left out of the stored JSON.
        assertFalse(prefs.getString("Config", "")!!.contains("consentSynced"))
        // isConfigAllowed needs both collection and consent: false here with consent off, true
        // after consent is set, and false again once collection is off, while getConsentState
        // follows consent alone.
        assertFalse(ConfigStorage.isConfigAllowed(context))
        assertFalse(ConfigStorage.getConsentState(context))

        var writes = 0
        val listener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> writes++ }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // An update that changes nothing writes nothing, and a changing one writes once and
        // returns the new config; the main looper is idled because preference listeners are called
        // on it.
        ConfigStorage.update(context) { it }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, writes)
        val next = ConfigStorage.update(context) { it.copy(consent = true, consentSynced = false) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, writes)
        assertEquals(next, ConfigStorage.get(context))
        assertTrue(ConfigStorage.isConfigAllowed(context))
        ConfigStorage.save(next.copy(isCollectionEnabled = false), context)
        assertFalse(ConfigStorage.isConfigAllowed(context))
        assertTrue(ConfigStorage.getConsentState(context))
    }

    @Test
    fun durableLongStoreKeepsOneFileWithTheLargestValue() {
        val dir = context.noBackupFilesDir
        listOf("panel_sdk.seq.5", "panel_sdk.seq.9", "panel_sdk.seq.x", "panel_sdk.other.1").forEach { File(dir, it).createNewFile() }

        // get keeps the largest value, 9 over 5 and the default 7, and deletes the other seq
        // files, including the non-numeric one, while leaving other keys alone.
        assertEquals(9L, DurableLongStore.get(context, "seq", 7))
        assertEquals(listOf("panel_sdk.other.1", "panel_sdk.seq.9"), dir.list()!!.sorted())
        // A default above the stored value wins and is written as a new file: 12 over 9.
        assertEquals(12L, DurableLongStore.get(context, "seq", 12))
        assertTrue(File(dir, "panel_sdk.seq.12").exists())

        // set replaces the file even with a smaller value; the largest-wins rule applies only in
        // get.
        DurableLongStore.set(context, "seq", 3)
        assertEquals(listOf("panel_sdk.other.1", "panel_sdk.seq.3"), dir.list()!!.sorted())
        assertEquals(3L, DurableLongStore.get(context, "seq", 0))
        // A key with no file takes the default and stores it.
        assertEquals(4L, DurableLongStore.get(context, "fresh", 4))
        assertTrue(File(dir, "panel_sdk.fresh.4").exists())
    }

    @Test
    fun dedupersForgetTheEldestAndCountTimestampsGoingBack() {
        // With capacity 2, keys 1, 2 and 3 evict key 1, so it is new again. outOfOrderCount is 2:
        // 5 after 10, and 10 after 20.
        val deduper = EventDeduper(capacity = 2)
        assertTrue(deduper.isNew("app", 1, "src", 10))
        assertFalse(deduper.isNew("app", 1, "src", 10))
        assertTrue(deduper.isNew("app", 2, "src", 5))
        assertTrue(deduper.isNew("app", 3, "src", 20))
        assertEquals(2, deduper.size)
        assertTrue(deduper.isNew("app", 1, "src", 10))
        assertEquals(2, deduper.outOfOrderCount)
    }

    @Test
    fun eventsConfigurationsAndDeviceInfoSerialize() {
        // The field order is fixed: eventType, eventSource, timestamp.
        assertEquals("""{"eventType":3,"eventSource":"launcher","timestamp":1700000000000}""",
            Event(3, "launcher", 1700000000000).toJson())
        // Quotes, backslash and newline are escaped so that JSONObject parses the same string
        // back.
        assertEquals("say \"hi\"\\\n", JSONObject(Event(3, "say \"hi\"\\\n", 1).toJson()).getString("eventSource"))
        assertEquals("""{"tosRequired":true,"enabled":false}""", Configuration(true, false).toJson())
        val info = DeviceInfo.getInfo()
        // Keys keep insertion order, and ram is the max heap in whole MiB; for example, 536870912
        // bytes gives "512".
        assertEquals(listOf("vendor", "model", "cpu", "ram"), info.keys.toList())
        assertEquals((Runtime.getRuntime().maxMemory() / (1024 * 1024)).toString(), info["ram"])
    }

    @Test
    fun loggerStartsFreshRotatesAndPrunes() {
        val logs = File(context.filesDir, "logs")
        logs.mkdirs()
        File(logs, "app_log.txt").writeText("previous session\n")
        // init moves an existing app_log.txt to a rotated file with sequence 000000, keeping its
        // text, so each session starts with an empty log.
        Logger.init(context, false)
        val rotated = logs.list()!!.filter { it.startsWith("app_log_000000_") }
        assertEquals(1, rotated.size)
        assertEquals("previous session\n", File(logs, rotated[0]).readText())

        Logger.w("Tag", "warned")
        assertTrue(File(logs, "app_log.txt").readText().endsWith("[WARN] Tag: warned\n"))
        val line = "x".repeat(1000)
        // About 1.1 MB of lines passes the 1 MiB limit, so the log rotates to sequence 000001 and
        // app_log.txt stays under 1 MiB.
        repeat(1100) { Logger.e("Tag", line) }
        assertTrue(File(logs, "app_log.txt").length() < 1024 * 1024)
        assertTrue(logs.list()!!.any { it.startsWith("app_log_000001_") })

        // Rotated files 0 to 7 now exist; init rotates the current log to 8, and pruning keeps the
        // newest five, 4 to 8, which substring(8, 14) reads from each name.
        for (seq in 2..7) File(logs, "app_log_00000${seq}_20260101_000000.txt").writeText("old")
        Logger.init(context, false)
        Logger.awaitPruneIdle()
        assertEquals(listOf(4L, 5L, 6L, 7L, 8L), Logger.rotatedLogsNewestFirst().map { it.name.substring(8, 14).toLong() }.sorted())
    }
}
