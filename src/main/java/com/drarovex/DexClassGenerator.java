/*
 * Generates dex classes at runtime with the com.android.dx dex maker; each one subclasses a named
 * parent and declares native methods. Calls for a class must come in order. registerClass, and
 * optionally registerInterface, records a ClassInfo in the static map. emitDexForClass starts a
 * new DexMaker holding mirrored parent constructors and the class declaration.
 * registerNativeMethod adds methods to that same DexMaker. loadClass writes the dex into a jar in
 * the cache directory and loads it, and getClassInfo later returns that Class. Because one static
 * DexMaker is replaced on each emit, a class must be loaded before the next one is emitted.
 */
package com.drarovex;

import com.android.dx.Code;
import com.android.dx.DexMaker;
import com.android.dx.Local;
import com.android.dx.MethodId;
import com.android.dx.TypeId;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class DexClassGenerator {
    private static final String JAVA_OBJECT_CLASS_NAME = "java.lang.Object";
    /**
     * Holds the class currently being built; null until the first emitDexForClass, and
     * registerNativeMethod and loadClass both act on whatever it holds.
     */
    private static DexMaker dexMaker = null;
    /**
     * Keyed by the dotted name given to registerClass; entries exist only for classes that could
     * not already be loaded.
     */
    private static Map<String, ClassInfo> classInfoMap = new HashMap<String, ClassInfo>();

    /**
     * Register the base class and its parent for dynamic class generation.
     *
     *
     * @param baseClassName The name of the class to be generated. the name will be like "a.b.c.demo"
     *
     * @param superClassName The parent class name of the base class. If the parent class name is for
     * interface then parent class type will be set to java.lang.Object and the interface class will be registered as
     * an implemented interface.
     *
     *
     */
    public static void registerClass(String baseClassName, String superClassName) {
        try {
            // A class the current loader already finds is never registered, so loadClass and
            // getClassInfo later resolve it through Class.forName.
            Class.forName(baseClassName);
        } catch (ClassNotFoundException e) {
            // Registering the same name again keeps the first entry and ignores the new parent.
            if (!classInfoMap.containsKey(baseClassName)) {
                ClassInfo ci = new ClassInfo();
                // The entry is put before registerInterface is called below, because that method
                // ignores unknown base names.
                classInfoMap.put(baseClassName, ci);
                ci.baseClassName = baseClassName;
                ci.baseType = TypeId.get(toDeclaredClassName(baseClassName));
                try {
                    // An interface can't be extended, so a parent of java.lang.Runnable gives
                    // super type java.lang.Object plus Runnable as an implemented interface.
                    if (Class.forName(superClassName).isInterface()) {
                        ci.superType = TypeId.get(toDeclaredClassName(JAVA_OBJECT_CLASS_NAME));
                        ci.superClassName = JAVA_OBJECT_CLASS_NAME;
                        DexClassGenerator.registerInterface(baseClassName, superClassName);
                    } else {
                        ci.superClassName = superClassName;
                        ci.superType = TypeId.get(toDeclaredClassName(superClassName));
                    }
                } catch (ClassNotFoundException ex) {
                    // A parent that cannot be loaded also falls back to java.lang.Object.
                    ci.superType = TypeId.get(toDeclaredClassName(JAVA_OBJECT_CLASS_NAME));
                    ci.superClassName = JAVA_OBJECT_CLASS_NAME;
                }
            }
        }
    }

    public static void registerInterface(String baseClassName, String interfaceClassName) {
        // Interfaces for an unregistered class are dropped silently; the name becomes a descriptor
        // such as Ljava/lang/Runnable;.
        if (classInfoMap.containsKey(baseClassName)) {
            ClassInfo ci = classInfoMap.get(baseClassName);
            ci.interfaces.add(TypeId.get(toDeclaredClassName(interfaceClassName)));
        }
    }

    /**
     * Declare a registered class, together with its constructors, in a new dex maker.
     *
     * @param baseClassName The name of the class to be generated
     */
    public static void emitDexForClass(String baseClassName) {
        if (classInfoMap.containsKey(baseClassName)) {
            // A fresh DexMaker discards whatever an earlier, not yet loaded class had declared.
            dexMaker = new DexMaker();
            ClassInfo classInfo = classInfoMap.get(baseClassName);
            TypeId[] interfaces = new TypeId[classInfo.interfaces.size()];
            for (int i = 0; i < interfaces.length; ++i) {
                interfaces[i] = classInfo.interfaces.get(i);
            }
            // Constructors come from superClassName, which is java.lang.Object when the parent was
            // an interface or unknown, so such a class gets only Object's public no-argument
            // constructor.
            generateConstructor(baseClassName, classInfo.superClassName);
            // The class is public, and the source file name recorded in the dex is the class name
            // plus ".generated".
            dexMaker.declare(classInfo.baseType, baseClassName+".generated", Modifier.PUBLIC, classInfo.superType, interfaces);
        }
    }

    public static void registerNativeMethod(String baseClassName, String methodName, String methodSignature, boolean isStatic) {
        // Only registered classes get methods, and they go into the current DexMaker, so
        // emitDexForClass for this class must run first.
        if (classInfoMap.containsKey(baseClassName)) {
            try {
                TypeId baseTypeId = TypeId.get(toDeclaredClassName(baseClassName));
                // For "(ILjava/lang/String;)V" the parameter part "(ILjava/lang/String;)" parses
                // to INT and String, and the return part "V" gives VOID.
                TypeId[] params = parseParamsType(methodSignature.substring(methodSignature.indexOf('('), methodSignature.indexOf(')') + 1));
                TypeId retType = parseMethodReturnType(methodSignature.substring(methodSignature.indexOf(')') + 1));
                MethodId nativeMethod = baseTypeId.getMethod(retType, methodName, params);

                if (isStatic) {
                    dexMaker.declare(nativeMethod, Modifier.PUBLIC | Modifier.NATIVE | Modifier.STATIC);
                } else {
                    dexMaker.declare(nativeMethod, Modifier.PUBLIC | Modifier.NATIVE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Load the dynamically generated class.
     *
     * @param baseClassName the class to be generated
     */

    public static Class loadClass(String baseClassName) {
        Class c = null;
        // Unregistered names are looked up with Class.forName and give null when not found.
        if (!classInfoMap.containsKey(baseClassName)) {
            try {
                c = Class.forName(baseClassName);
            } catch (ClassNotFoundException e) {
                // Let it go, c is still null.
            }
        } else {
            try {
                File jarFile = constructJarFile(baseClassName);
                // The jar is written anew, as a new file, on every load, so neither an empty jar from
                // a failed write nor a stale one from an earlier run is loaded.
                jarFile.delete();
                // The jar holds one classes.dex entry: the bytes generated for everything declared
                // since the last emitDexForClass.
                JarOutputStream jar = new JarOutputStream(new FileOutputStream(jarFile));
                jar.putNextEntry(new JarEntry("classes.dex"));
                jar.write(dexMaker.generate());
                jar.close();
                // Optimized output goes to the jar's own directory, and no native library path is
                // given. This class's loader is the parent, so the parent types loaded through
                // Class.forName here resolve to the same classes.
                ClassLoader loader = new DexClassLoader(jarFile.getPath(), jarFile.getParent(), null, DexClassGenerator.class.getClassLoader());
                c = loader.loadClass(baseClassName);
                // The Class is stored only on success; on an I/O or lookup failure null is
                // returned and clazz keeps its old value.
                classInfoMap.get(baseClassName).clazz = c;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return c;
    }

    public static Class getClassInfo(String baseClassName) {
        Class c = null;
        if (!classInfoMap.containsKey(baseClassName)) {
            try {
                c = Class.forName(baseClassName);
            } catch (ClassNotFoundException e) {// let it go
            }
        } else {
            // For a registered class this only returns what loadClass stored, which is null until
            // a load succeeds; nothing is loaded here.
            c = classInfoMap.get(baseClassName).clazz;
        }
        return c;
    }

    /**
     * Mirrors every non-final public or protected declared constructor of the parent, the ones the
     * generated class may call from its own loader, as a public constructor that passes all its
     * arguments to the parent.
     */
    private static void generateConstructor(String baseClassName, String superClassName) {
        try {
            Class parentClass = Class.forName(superClassName);
            TypeId<?> clazzType = TypeId.get(toDeclaredClassName(baseClassName));
            TypeId<?> parentType = TypeId.get(toDeclaredClassName(superClassName));

            // Each eligible parent constructor yields one public constructor with the same
            // parameter types, whose body passes this and every parameter to the parent
            // constructor and returns.
            for (Constructor parentConstructor : parentClass.getDeclaredConstructors()) {
                int modifiers = parentConstructor.getModifiers();
                if (!Modifier.isFinal(modifiers) && (Modifier.isPublic(modifiers) || Modifier.isProtected(modifiers))) {
                    TypeId<?>[] constructorParamsTypes = getConstructorParamsTypes(parentConstructor.getParameterTypes());
                    MethodId constructorMethodId = clazzType.getConstructor(constructorParamsTypes);
                    Code cons = dexMaker.declare(constructorMethodId, Modifier.PUBLIC);
                    Local thisLocal = cons.getThis(clazzType);
                    Local[] parameters = new Local[constructorParamsTypes.length];
                    for (int i = 0; i < parameters.length; ++i) {
                        parameters[i]= cons.getParameter(i, constructorParamsTypes[i]);
                    }
                    MethodId method = parentType.getConstructor(constructorParamsTypes);
                    // The null result local reflects that a constructor returns nothing;
                    // parameters are passed in declaration order.
                    cons.invokeDirect(method, null, thisLocal, parameters);
                    cons.returnVoid();
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static TypeId[] getConstructorParamsTypes(Class[] paramTypes) {
        // Keeps the order and length of the reflected parameter list; an empty array gives a
        // no-argument constructor.
        TypeId[] retParams = new TypeId[paramTypes.length];
        for (int i = 0; i < paramTypes.length; ++i) {
            retParams[i] = TypeId.get(paramTypes[i]);
        }
        return retParams;
    }

    /**
     * Reads JNI type descriptors. An array keeps its dimensions, and the parentheses add nothing.
     */
    private static TypeId[] parseParamsType(String sign) {
        List<TypeId> paramsList = new ArrayList<TypeId>();

        // Primitive codes advance by one and continue. The object and array branches leave i on
        // their last character, so the shared i++ at the bottom steps past it, as it does for any
        // unrecognized character.
        for (int i = 0; i < sign.length();) {
            if (sign.charAt(i) != '[') {
                if ('V' == sign.charAt(i)) {
                    paramsList.add(TypeId.VOID);
                    i++;
                    continue;
                } else if ('I' == sign.charAt(i)) {
                    paramsList.add(TypeId.INT);
                    i++;
                    continue;
                } else if ('Z' == sign.charAt(i)) {
                    paramsList.add(TypeId.BOOLEAN);
                    i++;
                    continue;
                } else if ('B' == sign.charAt(i)) {
                    paramsList.add(TypeId.BYTE);
                    i++;
                    continue;
                } else if ('S' == sign.charAt(i)) {
                    paramsList.add(TypeId.SHORT);
                    i++;
                    continue;
                } else if ('J' == sign.charAt(i)) {
                    paramsList.add(TypeId.LONG);
                    i++;
                    continue;
                } else if ('F' == sign.charAt(i)) {
                    paramsList.add(TypeId.FLOAT);
                    i++;
                    continue;
                } else if ('D' == sign.charAt(i)) {
                    paramsList.add(TypeId.DOUBLE);
                    i++;
                    continue;
                } else if ('C' == sign.charAt(i)) {
                    paramsList.add(TypeId.CHAR);
                    i++;
                    continue;
                } else if ('L' == sign.charAt(i)) {
                    for (int j = i + 1; j < sign.length(); ++j) {
                        if (';' == sign.charAt(j)) {
                            // "Ljava/lang/String;" yields java/lang/String, which
                            // toDeclaredClassName wraps back into "Ljava/lang/String;".
                            String classStr = toDeclaredClassName(sign.substring(i+1,j));
                            paramsList.add(TypeId.get(classStr));
                            // continue right after the ';'
                            i = j;
                            break;
                        }
                    }
                }
            } else {
                // "[B" or "[[Ljava/lang/String;" is taken whole, up to its element type.
                int j = i;
                while (sign.charAt(j) == '[') {
                    ++j;
                }
                if (sign.charAt(j) == 'L') {
                    // An object element runs to the next ';', while a primitive element ends at j
                    // itself.
                    j = sign.indexOf(';', j);
                }
                // Array descriptors reach TypeId.get as written, slashes included.
                paramsList.add(TypeId.get(sign.substring(i, j + 1)));
                i = j;
            }
            i++;
        }

        return paramsList.toArray(new TypeId[paramsList.size()]);
    }

    /**
     * Returns the first type found; 'L' takes the rest of the string minus the trailing ';', and
     * an array the rest of the string.
     * Returns null for an empty or unrecognized string.
     */
    private static TypeId parseMethodReturnType(String sign) {
        // Unknown leading characters are skipped one at a time until a known code is met.
        for (int i=0; i < sign.length();) {
            if (sign.charAt(i) != '[') {
                if ('V' == sign.charAt(i)) {
                    return TypeId.VOID;
                } else if ('I' == sign.charAt(i)) {
                    return TypeId.INT;
                } else if ('Z' == sign.charAt(i)) {
                    return TypeId.BOOLEAN;
                } else if ('B' == sign.charAt(i)) {
                    return TypeId.BYTE;
                } else if ('S' == sign.charAt(i)) {
                    return TypeId.SHORT;
                } else if ('J' == sign.charAt(i)) {
                    return TypeId.LONG;
                } else if ('F' == sign.charAt(i)) {
                    return TypeId.FLOAT;
                } else if ('D' == sign.charAt(i)) {
                    return TypeId.DOUBLE;
                } else if ('C' == sign.charAt(i)) {
                    return TypeId.CHAR;
                } else if ('L' == sign.charAt(i)) {
                    // For "Ljava/lang/String;" this is java/lang/String, rebuilt into
                    // "Ljava/lang/String;".
                    return TypeId.get(toDeclaredClassName(sign.substring(i+1,sign.length()-1)));
                }
            } else {
                return TypeId.get(sign.substring(i));
            }
            i++;
        }
        return null;
    }

    private static TypeId<?>[] classArrayToTypeArray(Class[] paramTypes) {
        TypeId<?>[] retParams = new TypeId[paramTypes.length];
        for (int i = 0; i < paramTypes.length; ++i) {
            retParams[i] = TypeId.get(paramTypes[i]);
        }
        return retParams;
    }

    private static File constructJarFile(String className) {
        // The jar sits in the directory RuntimeService.getEnv gives for the CACHEDIR key and is
        // named after the dotted class, e.g. a.b.c.demo.jar.
        String cacheDir = RuntimeService.getEnv(Environment.CACHEDIR);
        return new File(cacheDir + "/" + className + ".jar");
    }

    private static String toDeclaredClassName(String className) {
        // Dots become slashes inside L and ;, so "a.b.c.demo" becomes "La/b/c/demo;"; names
        // already using slashes are only wrapped.
        return "L" + className.replaceAll("\\.", "/") + ";";
    }
}
