/*
 * Checks the Tallera plug-ins against a Robolectric activity stored in UnityPlayer.currentActivity
 * before each test. It covers asset reads from that activity's package, readAllBytes on streams
 * that return short reads, and the Android ID read from secure settings.
 */
package io.tallera.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import io.tallera.android.assetfs.TalleraAssetFilesystem;
import io.tallera.android.configuration.AndroidConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class TalleraPluginsTest {

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // TryReadAsset and GetAndroidId take no context argument, so this static field is set
        // before each test.
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void assetsAreReadFromTheActivitysPackage() {
        assertArrayEquals("streaming asset\n".getBytes(StandardCharsets.UTF_8), TalleraAssetFilesystem.TryReadAsset("greeting.txt"));
        // A missing asset gives null rather than an exception.
        assertNull(TalleraAssetFilesystem.TryReadAsset("missing.txt"));
    }

    @Test
    public void readAllBytesReturnsExactlyTheStreamAcrossChunks() throws Exception {
        // The sizes cover empty input, one 8 KiB block and many chunks; seeding Random with the
        // size keeps the data the same on every run.
        for (int size : new int[] {0, 8192, 20000}) {
            byte[] data = new byte[size];
            new Random(size).nextBytes(data);
            // A stream that hands out fewer bytes than asked, as network and asset streams do.
            InputStream trickle = new ByteArrayInputStream(data) {
                @Override
                public synchronized int read(byte[] b, int off, int len) {
                    // Caps each read at 1000 bytes, so 20000 bytes take twenty reads before end of
                    // stream.
                    return super.read(b, off, Math.min(len, 1000));
                }
            };
            assertArrayEquals(data, TalleraAssetFilesystem.readAllBytes(trickle));
        }
    }

    @Test
    public void androidIdComesFromSecureSettings() {
        // Robolectric's secure settings are writable, so GetAndroidId must return exactly the
        // value written here.
        Settings.Secure.putString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

        assertEquals("9774d56d682e549c", AndroidConfiguration.GetAndroidId());
    }
}
