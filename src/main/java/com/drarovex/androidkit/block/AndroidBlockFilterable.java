/*
 * Supplies an adapter's Filter from native code through JNI.
 */
package com.drarovex.androidkit.block;

import android.widget.Filter;
import android.widget.Filterable;

public class AndroidBlockFilterable implements Filterable {
    @Override
    public native Filter getFilter();
}
