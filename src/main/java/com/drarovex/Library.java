/*
 * Loads native shared libraries through a per-path cache. get returns the cached Library for an
 * existing file and closes the given archive stream when a Library is already cached. extract
 * copies a held archive stream over the file through a .tmp file. load calls System.load once and,
 * on UnsatisfiedLinkError, defers to a fallback Library. getLinkages asks native code for the
 * library's dependencies and keeps their file names.
 */
package com.drarovex;

import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.WeakHashMap;

public class Library {
    public static final String PREFIX = "lib";
    public static final String SUFFIX = ".so";

    private String mPath;
    private String mAbi;

    private InputStream mArchiveEntry;
    private boolean mExtracted;
    private ArrayList<String> mLinkages = null;
    private boolean mLoaded = false;
    private Library mFallback;

    /**
     * The keys are held weakly, so a path entry can disappear once no strong reference to that key
     * string remains, and a later get then builds a new Library.
     */
    private static WeakHashMap<String, Library> sLibraries = new WeakHashMap<String, Library>();

    private native String[] resolveLinkages(String path);

    private Library(String path, InputStream archive, String abi) {
        mPath = path;
        mArchiveEntry = archive;
        mAbi = abi;
    }

    public static Library get(String path, InputStream entry) throws IOException {
        File file = new File(path);
        // A missing path or a directory yields null, and the passed stream is closed because no
        // Library takes ownership of it.
        if (!file.exists() || file.isDirectory()) {
            if (entry != null) {
                entry.close();
            }
            return null;
        }

        Library library = sLibraries.get(path);
        if (library == null) {
            // The new Library owns the stream until extract or close releases it; this overload
            // uses Build.CPU_ABI as the ABI.
            library = new Library(path, entry);
            sLibraries.put(path, library);
        } else if (entry != null) {
            entry.close();
        }

        return library;
    }

    public static Library get(String path, InputStream entry, String abi) throws IOException {
        File file = new File(path);
        if (!file.exists() || file.isDirectory()) {
            if (entry != null) {
                entry.close();
            }
            return null;
        }

        Library library = sLibraries.get(path);
        if (library == null) {
            library = new Library(path, entry, abi);
            sLibraries.put(path, library);
        } else if (entry != null) {
            entry.close();
        }

        return library;
    }

    private Library(String path, InputStream archive) {
        this(path, archive, Build.CPU_ABI);
    }

    private void close() throws IOException {
        if (mArchiveEntry != null) {
            mArchiveEntry.close();
            mArchiveEntry = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        } catch (IOException e) {
            // we tried
        } finally {
            super.finalize();
        }
    }

    public void setFallback(Library library) {
        mFallback = library;
    }

    public String getName() {
        File file = new File(mPath);
        return file.getName();
    }

    public void extract() throws IOException {
        if (mArchiveEntry != null && !mExtracted) {
            File library = new File(mPath);
            // Data goes to path.tmp first and reaches the library path only by rename, so an
            // interrupted copy never leaves a partial file there.
            File temp = new File(library.getAbsolutePath() + ".tmp");
            FileOutputStream stream = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[1024 * 64];
                int n;
                while ((n = mArchiveEntry.read(buffer)) != -1) {
                    stream.write(buffer, 0, n);
                }
            } finally {
                stream.close();
            }
            library.delete();
            // mExtracted is the rename result. The stream is closed either way, so after a failed
            // rename this Library cannot extract again.
            mExtracted = temp.renameTo(library);
            close();
        }
    }

    public ArrayList<String> getLinkages() throws IOException {
        // Computed once, and later calls return the same list; a dependency at /system/lib/libc.so
        // is stored as libc.so.
        if (mLinkages == null) {
            String[] linkages = resolveLinkages(mPath);
            mLinkages = new ArrayList<String>();
            for (String path : linkages) {
                final File file = new File(path);
                mLinkages.add(file.getName());
            }
        }
        return mLinkages;
    }

    public void load() throws IOException {
        if (!mLoaded) {
            File file = new File(mPath);
            // Extraction is attempted only when the file is missing at load time.
            if (!file.exists()) {
                extract();
            }
            try {
                System.load(mPath);
                mLoaded = true;
            } catch (UnsatisfiedLinkError e) {
                // This Library stays unloaded. The fallback's own failure propagates, or the
                // original error does when there is no fallback.
                if (mFallback != null) {
                    mFallback.load();
                } else {
                    throw e;
                }
            }
        }
    }

    @Override
    public String toString() {
        return "<Library path =" + mPath + ">";
    }
}
