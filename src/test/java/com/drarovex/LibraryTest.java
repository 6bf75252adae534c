/*
 * Checks Library and LibraryLoader against real files. It covers a failed load that falls back to
 * a library written out from an archive-entry stream, and the linkage list read from a built
 * library. It also covers the debugger start that LibraryLoader.load performs, or turns off,
 * depending on the Environment it is given. The libv.so library from the test native dir serves
 * both as a loadable file and as the entry bytes.
 */
package com.drarovex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private static final File LIBV = new File(Start.NATIVE_DIR.getAbsoluteFile(), "libv.so");

    @Test
    public void failedLoadFallsBackToALibraryExtractedFromItsArchiveEntry() throws Exception {
        File dir = Files.createTempDirectory("libs").toFile();
        File broken = new File(dir, "libbroken.so");
        // Plain text, so loading it fails with a link error.
        Files.write(broken.toPath(), "not a library".getBytes());
        File extracted = new File(dir, "libextracted.so");
        // Library.get needs the file to exist, since it returns null for a missing path, as
        // libmissing shows; the file is deleted before load so only the fallback's written bytes
        // can appear there.
        assertTrue(extracted.createNewFile());
        byte[] entry = Files.readAllBytes(LIBV.toPath());

        Library library = Library.get(broken.getPath(), null);
        Library fallback = Library.get(extracted.getPath(), new ByteArrayInputStream(entry));
        assertTrue(extracted.delete());
        library.setFallback(fallback);
        library.load();

        // The fallback load writes the stream's bytes to its own path and must leave no file with
        // a .tmp suffix beside it.
        assertArrayEquals(entry, Files.readAllBytes(extracted.toPath()));
        assertFalse(new File(extracted.getPath() + ".tmp").exists());
        assertEquals(null, Library.get(new File(dir, "libmissing.so").getPath(), null));

        // Without a fallback the link error reaches the loader.
        File alone = new File(dir, "libalone.so");
        Files.write(alone.toPath(), "not a library".getBytes());
        // With no fallback set, load lets the UnsatisfiedLinkError through.
        assertThrows(UnsatisfiedLinkError.class, Library.get(alone.getPath(), null)::load);
    }

    @Test
    public void linkagesAreTheFileNamesTheLibraryNeeds() throws Exception {
        Engine.load();
        List<String> linkages = Library.get(new File(Start.NATIVE_DIR, "libApplication.so").getPath(), null).getLinkages();

        // libApplication.so's needed names include libSystem.so but not libv.so; the list's text
        // is the failure message.
        assertTrue(linkages.toString(), linkages.contains("libSystem.so"));
        assertFalse(linkages.contains("libv.so"));
    }

    @Test
    public void debuggerStartsWhenItsPathExistsOtherwiseDebugOptionsTurnOff() throws Exception {
        Engine.load();
        ArrayList<Library> libs = new ArrayList<>(List.of(Library.get(LIBV.getPath(), null)));

        File debugger = File.createTempFile("gdbserver", ".sh");
        // Creating then deleting the temp file leaves a unique path with nothing at it.
        assertTrue(debugger.delete());
        // A missing path. This load also exports DEBUGGER_PATH and DEBUGGER_PORT, so the second load
        // only replaces them: glibc's setenv, adding a variable, moves the environ array that the
        // host JDK hands to the debugger's spawn on the other thread, which then fails with EFAULT.
        Environment withoutDebugger = new Environment();
        withoutDebugger.put("WAIT_FOR_ATTACH", "1");
        withoutDebugger.put("EARLY_LIFECYCLE_DEBUG", "1");
        withoutDebugger.put("DEBUGGER_PATH", debugger.getPath());
        withoutDebugger.put("DEBUGGER_PORT", "5039");
        List<String> calls = Engine.calls(() -> LibraryLoader.load(libs, withoutDebugger, new ArrayList<>()));
        // With the debugger path missing, load rewrites both debug flags to "0" in the Environment
        // object and never calls debugWait().
        assertEquals("0", withoutDebugger.get("WAIT_FOR_ATTACH"));
        assertEquals("0", withoutDebugger.get("EARLY_LIFECYCLE_DEBUG"));
        assertFalse(calls.contains("LibraryLoader.debugWait()"));

        Environment withDebugger = new Environment();
        withDebugger.put("WAIT_FOR_ATTACH", "1");
        // The script echoes its arguments and stays alive for a second; the test expects "tcp:5039
        // --attach <pid>" to be logged under DebuggerSupport.
        Files.write(debugger.toPath(), "#!/bin/sh\necho \"$@\"\nsleep 1\n".getBytes());
        assertTrue(debugger.setExecutable(true));
        withDebugger.put("DEBUGGER_PATH", debugger.getPath());
        withDebugger.put("DEBUGGER_PORT", "5039");
        LibraryLoader.load(libs, withDebugger, new ArrayList<>());
        // With the debugger present, WAIT_FOR_ATTACH keeps its "1".
        assertEquals("1", withDebugger.get("WAIT_FOR_ATTACH"));
        String expected = "tcp:5039 --attach " + android.os.Process.myPid();
        // The log is polled up to 100 times at 50 ms, about five seconds, before the final check.
        for (int i = 0; i < 100 && !logged("DebuggerSupport", expected); i++) {
            Thread.sleep(50);
        }
        assertTrue(logged("DebuggerSupport", expected));
    }

    /**
     * Exact match against each message logged under the tag, returning true at the first.
     */
    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }
}
