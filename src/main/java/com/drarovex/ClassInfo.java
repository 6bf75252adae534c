/*
 * Mutable record of one generated class: its names, dex type ids, added interfaces and the loaded
 * Class.
 */
package com.drarovex;

import com.android.dx.TypeId;

import java.util.ArrayList;
import java.util.List;

class ClassInfo {
    String baseClassName;
    String superClassName;
    TypeId baseType;
    TypeId superType;
    List<TypeId> interfaces = new ArrayList<TypeId>();
    Class clazz;
}
