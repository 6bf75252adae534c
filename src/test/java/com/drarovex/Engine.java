package com.drarovex;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** What the stand-in engine prints while a piece of the program runs. */
public final class Engine {
    public interface Action {
        void run() throws Exception;
    }

    public static List<String> calls(Action action) throws Exception {
        // Output is redirected only for the action; the finally restores it even when the action
        // throws.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush makes each printed line reach the buffer.
        System.setOut(new PrintStream(bytes, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        List<String> calls = new ArrayList<>();
        for (String line : bytes.toString().split("\n")) {
            // Only lines with the "engine: " prefix count, and the prefix is stripped.
            if (line.startsWith("engine: ")) {
                calls.add(line.substring("engine: ".length()));
            }
        }
        // Everything captured is printed again, so the test log still shows it.
        System.out.print(bytes);
        return calls;
    }

    /** The runtime loads its libraries once per process; tests that start it anew forget that. */
    static void forgetLoad() throws Exception {
        Field loaded = RuntimeService.class.getDeclaredField("sLoaded");
        loaded.setAccessible(true);
        // Clearing the static flag makes the next loadLibraries load again.
        loaded.set(null, false);
    }

    /** Loads the engine as the program does, for tests of parts that call into it. */
    static void load() {
        // Install runs before the libraries are loaded, as in the program.
        Start.install();
        new RuntimeService(org.robolectric.RuntimeEnvironment.getApplication()).loadLibraries();
    }
}
