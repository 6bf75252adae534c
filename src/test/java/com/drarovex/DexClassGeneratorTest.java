/*
 * Generates classes through DexClassGenerator and checks the bytes it writes: each test registers
 * a class and its superclass, emits a jar under CACHEDIR, and parses its classes.dex with DexClass
 * to compare superclass, interfaces, direct methods and access flags. Loading finds nothing under
 * Robolectric, so the bytes are all there is to inspect. The last test checks that an existing
 * class name resolves to the class already loaded.
 */
package com.drarovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class DexClassGeneratorTest {

    /** The one class a generated classes.dex defines, read from the dex format. */
    static class DexClass {
        String superclass;
        List<String> interfaces = new ArrayList<>();
        /** "name descriptor" of each direct method (the constructors and static methods). */
        List<String> directMethods = new ArrayList<>();
        /** The access flags of every method, direct or virtual, by "name descriptor". */
        Map<String, Integer> access = new HashMap<>();

        /**
         * Reads the class definition the header points at; interface and parameter lists are a
         * count followed by 2-byte type indices, and an offset of 0 means an empty list.
         */
        DexClass(byte[] dex) {
            ByteBuffer b = ByteBuffer.wrap(dex).order(ByteOrder.LITTLE_ENDIAN);
            int classDef = b.getInt(0x64);
            superclass = type(b, b.getInt(classDef + 8));
            int interfaces = b.getInt(classDef + 12);
            for (int i = 0; interfaces != 0 && i < b.getInt(interfaces); i++) {
                this.interfaces.add(type(b, b.getShort(interfaces + 4 + 2 * i)));
            }
            b.position(b.getInt(classDef + 24));
            // Static and instance field counts are summed because both lists are skipped alike,
            // two ULEB128 values per field.
            int fields = uleb(b) + uleb(b);
            int direct = uleb(b);
            int virtual = uleb(b);
            for (int i = 0; i < 2 * fields; i++) {
                uleb(b);
            }
            for (int i = 0, method = 0; i < direct + virtual; i++) {
                // Method indices are stored as differences from the previous entry, and the
                // running index restarts where the virtual list begins at i == direct; direct
                // deltas 2, 1 and a first virtual delta 5 give indices 2, 3 and 5.
                method = (i == direct ? 0 : method) + uleb(b);
                int flags = uleb(b);
                uleb(b);
                int id = b.getInt(0x5C) + 8 * method;
                // The method entry's proto index is 16 bits, masked so indices above 32767 stay
                // positive; proto entries lie 12 bytes apart.
                int proto = b.getInt(0x4C) + 12 * (b.getShort(id + 2) & 0xFFFF);
                StringBuilder descriptor = new StringBuilder("(");
                int params = b.getInt(proto + 8);
                for (int p = 0; params != 0 && p < b.getInt(params); p++) {
                    descriptor.append(type(b, b.getShort(params + 4 + 2 * p)));
                }
                descriptor.append(')').append(type(b, b.getInt(proto + 4)));
                String nameAndDescriptor = string(b, b.getInt(id + 4)) + " " + descriptor;
                if (i < direct) {
                    directMethods.add(nameAndDescriptor);
                }
                access.put(nameAndDescriptor, flags);
            }
        }

        /**
         * Decodes one ULEB128 value, 7 bits per byte, low group first, ending at a byte below
         * 0x80; E5 8E 26 gives 101 + 14·128 + 38·16384 = 624485.
         */
        private static int uleb(ByteBuffer b) {
            int result = 0;
            for (int shift = 0; ; shift += 7) {
                int value = b.get() & 0xFF;
                result |= (value & 0x7F) << shift;
                if (value < 0x80) {
                    return result;
                }
            }
        }

        private static String type(ByteBuffer b, int index) {
            // Maps a type index through the type table to its descriptor string; the index is
            // masked because callers pass signed shorts.
            return string(b, b.getInt(b.getInt(0x44) + 4 * (index & 0xFFFF)));
        }

        private static String string(ByteBuffer b, int index) {
            // Reading on a duplicate leaves the caller's position untouched, which the method loop
            // in the constructor relies on.
            ByteBuffer data = b.duplicate().order(ByteOrder.LITTLE_ENDIAN);
            data.position(b.getInt(b.getInt(0x3C) + 4 * index));
            // The leading ULEB128 character count is skipped; the text ends at the zero byte, each
            // byte taken as one char.
            uleb(data);
            StringBuilder text = new StringBuilder();
            for (byte c = data.get(); c != 0; c = data.get()) {
                text.append((char) c);
            }
            return text.toString();
        }
    }

    /** A parent whose package-private and private constructors a generated subclass can't call. */
    public static class Parent {
        public Parent() {
        }

        protected Parent(int value) {
        }

        Parent(String name) {
        }

        private Parent(long value) {
        }
    }

    @Before
    public void setUp() {
        // The environment is built for its effect; generate later looks up CACHEDIR through
        // RuntimeService.getEnv.
        new RuntimeService(RuntimeEnvironment.getApplication()).getEnvironment();
    }

    private static DexClass generate(String name, String superClass) throws Exception {
        return generate(name, superClass, () -> { });
    }

    /** Registers, emits, runs what the engine declares next (natives), then loads and reads the jar. */
    private static DexClass generate(String name, String superClass, Runnable declare) throws Exception {
        DexClassGenerator.registerClass(name, superClass);
        DexClassGenerator.emitDexForClass(name);
        // Natives are declared after the emit, and the native test still expects them in the jar
        // read below.
        declare.run();
        // Loading a dex needs ART: here the class loader finds nothing in the written jar.
        assertNull(DexClassGenerator.loadClass(name));
        assertNull(DexClassGenerator.getClassInfo(name));
        File jar = new File(RuntimeService.getEnv("CACHEDIR"), name + ".jar");
        try (ZipFile zip = new ZipFile(jar)) {
            return new DexClass(zip.getInputStream(zip.getEntry("classes.dex")).readAllBytes());
        }
    }

    @Test
    public void interfaceSuperGivesObjectPlusTheInterface() throws Exception {
        DexClass dex = generate("com.example.GeneratedRunnable", "java.lang.Runnable");

        assertEquals("Ljava/lang/Object;", dex.superclass);
        assertEquals(List.of("Ljava/lang/Runnable;"), dex.interfaces);
        assertEquals(List.of("<init> ()V"), dex.directMethods);
    }

    @Test
    public void unknownSuperGivesObject() throws Exception {
        DexClass dex = generate("com.example.GeneratedOrphan", "com.example.NoSuchParent");

        assertEquals("Ljava/lang/Object;", dex.superclass);
        assertEquals(List.of(), dex.interfaces);
    }

    @Test
    public void classSuperHasItsConstructorsMirrored() throws Exception {
        DexClass dex = generate("com.example.GeneratedThread", "java.lang.Thread");

        assertEquals("Ljava/lang/Thread;", dex.superclass);
        assertTrue(dex.directMethods.toString(), dex.directMethods.contains("<init> (Ljava/lang/Runnable;Ljava/lang/String;)V"));
        assertTrue(dex.directMethods.contains("<init> ()V"));

        // Of Parent's four constructors only the public and protected ones are mirrored; the
        // package-private and private ones are left out.
        assertEquals(List.of("<init> ()V", "<init> (I)V"),
                generate("com.example.GeneratedChild", Parent.class.getName()).directMethods);
    }

    @Test
    public void nativeMethodsAreDeclaredWithTheirFlagsAndExactDescriptors() throws Exception {
        String name = "com.example.GeneratedNatives";
        DexClass dex = generate(name, "java.lang.Object", () -> {
            DexClassGenerator.registerNativeMethod(name, "onData", "([B[[Ljava/lang/String;I)V", false);
            DexClassGenerator.registerNativeMethod(name, "names", "()[Ljava/lang/String;", true);
        });

        // The dex access flags match java.lang.reflect.Modifier for these bits: PUBLIC | NATIVE is
        // 0x101, and STATIC adds 0x8 for 0x109.
        assertEquals(Integer.valueOf(Modifier.PUBLIC | Modifier.NATIVE), dex.access.get("onData ([B[[Ljava/lang/String;I)V"));
        assertEquals(Integer.valueOf(Modifier.PUBLIC | Modifier.NATIVE | Modifier.STATIC), dex.access.get("names ()[Ljava/lang/String;"));
        // The static native counts as a direct method; the instance one is virtual and shows only
        // in access.
        assertEquals(List.of("<init> ()V", "names ()[Ljava/lang/String;"), dex.directMethods);
    }

    @Test
    public void existingClassesAreNotGenerated() {
        DexClassGenerator.registerClass("java.lang.String", "java.lang.Object");
        DexClassGenerator.emitDexForClass("java.lang.String");

        // A name the class loader already resolves comes back as that class, and an unregistered
        // name gives null.
        assertSame(String.class, DexClassGenerator.loadClass("java.lang.String"));
        assertNull(DexClassGenerator.loadClass("com.example.NeverRegistered"));
    }
}
