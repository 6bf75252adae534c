/*
 * Checks how Environment is filled: from a one-time env file, and through RuntimeService from the
 * launching intent, build flags, default locale, time zone and app directories. The default locale
 * and the debuggable flag are shared by the process, so tests change them and restore puts them
 * back. The last test covers the language list from the program's own Locale class.
 */
package com.drarovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentTest {
    private final java.util.Locale defaultLocale = java.util.Locale.getDefault();

    @After
    public void restore() {
        java.util.Locale.setDefault(defaultLocale);
        // Clearing FLAG_DEBUGGABLE returns the shared application to a release build for the next
        // test.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
    }

    private static Environment environmentOf(Intent intent) {
        Activity activity = Robolectric.buildActivity(GLActivity.class, intent).get();
        return new RuntimeService(activity).getEnvironment();
    }

    @Test
    public void envFileIsReadOnceAndDeleted() throws Exception {
        File file = File.createTempFile("app", ".env");
        // Keys and values are trimmed around '=', a line with no '=' is skipped, and only the
        // first '=' splits, so B becomes x=y.
        Files.write(file.toPath(), "A = 1\nno pair here\nB=x=y\n".getBytes());

        Environment environment = new Environment(file);

        assertEquals("1", environment.get("A"));
        assertEquals("x=y", environment.get("B"));
        assertEquals(new HashSet<>(List.of("A", "B")), new HashSet<>(toList(environment)));
        // Reading deletes the file, so a second Environment on the same path has no entries.
        assertFalse(file.exists());
        assertFalse(new Environment(file).iterator().hasNext());
    }

    private static List<String> toList(Environment environment) {
        List<String> keys = new java.util.ArrayList<>();
        environment.forEach(keys::add);
        return keys;
    }

    @Test
    public void debugExtrasCountOnlyInADebuggableBuild() {
        Intent intent = new Intent().putExtra("WAIT_FOR_ATTACH", "1").putExtra("PROFILE", "0");

        // Without the debuggable flag the intent extras are ignored and
        // NSUnrecognizedForwardingDisabled is YES.
        Environment release = environmentOf(intent);
        assertNull(release.get("DEBUG_BUILD"));
        assertNull(release.get("WAIT_FOR_ATTACH"));
        assertEquals("YES", release.get("NSUnrecognizedForwardingDisabled"));

        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Environment debug = environmentOf(intent);
        assertEquals("1", debug.get("DEBUG_BUILD"));
        // In a debug build WAIT_FOR_ATTACH given as 1 is stored as YES, PROFILE given as 0 is
        // dropped, and the forwarding entry is gone.
        assertEquals("YES", debug.get("WAIT_FOR_ATTACH"));
        assertTrue(debug.getBoolean("WAIT_FOR_ATTACH"));
        assertNull(debug.get("PROFILE"));
        assertNull(debug.get("NSUnrecognizedForwardingDisabled"));
    }

    @Test
    public void localeIsMappedAndDirectoriesAndZoneAreSet() {
        // Each row is language, country, expected LOCALE: Chinese splits into Hans and Hant by
        // region, the code iw is stored as he, and others keep language_country.
        String[][] cases = {
                {"zh", "CN", "zh-Hans"}, {"zh", "TW", "zh-Hant"}, {"zh", "HK", "zh-Hant"},
                {"zh", "SG", "zh-Hans"}, {"iw", "IL", "he_IL"}, {"fr", "FR", "fr_FR"}};
        for (String[] c : cases) {
            java.util.Locale.setDefault(new java.util.Locale(c[0], c[1]));
            assertEquals(c[2], environmentOf(new Intent()).get("LOCALE"));
        }

        Environment environment = environmentOf(new Intent());
        // The loop leaves fr_FR as the default locale, so the list starts with fr.
        assertTrue(environment.get("LANGUAGES").startsWith("fr, "));
        assertEquals(TimeZone.getDefault().getID(), environment.get("TZ"));
        assertEquals(RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath(), environment.get("HOME"));
        assertEquals(RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath(), environment.get("CACHEDIR"));
        assertEquals("com.drarovex.app", environment.get("PACKAGE_NAME"));
    }

    @Test
    public void languagesListEachLanguageOnceDefaultFirst() {
        java.util.Locale.setDefault(new java.util.Locale("de", "AT"));
        // Locale here is the program's own class; java.util.Locale is written out in full to tell
        // the two apart.
        List<String> languages = Arrays.asList(Locale.languages().split(", "));

        assertEquals("de", languages.get(0));
        assertEquals(languages.size(), new HashSet<>(languages).size());
        assertTrue(languages.contains("en"));
        assertTrue(languages.contains("zh"));

        // Many locales share Spanish: the sort must still keep its comparator's contract.
        java.util.Locale.setDefault(new java.util.Locale("es", "ES"));
        languages = Arrays.asList(Locale.languages().split(", "));
        assertEquals("es", languages.get(0));
        assertEquals(languages.size(), new HashSet<>(languages).size());
    }
}
