/*
 * Bound service that finds the app's native libraries, puts them in load order and passes them,
 * with a generated Environment, to LibraryLoader.load. Each library is taken from the installed
 * native library directory, or from an external patch directory in debuggable builds. Per-ABI
 * copies from the APK's asset tree are chained behind it as fallbacks. onBind triggers
 * loadLibraries, on a new thread unless the intent says otherwise. sLoaded, sEnv and
 * sLoadListeners are static, so every instance in the process shares them.
 */
package com.drarovex;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.drarovex.LibraryLoader.CorruptedAPKException;
import com.drarovex.LibraryLoader.InvalidArchitectureException;
import com.drarovex.LibraryLoader.LoadListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class RuntimeService extends Service {
	public static final String BASE_LIB_NAME = "v";
	public static final String APPLICATION_LIB_NAME = "Application";
	private static final String ASSETS_LIB_PATH_FMT = "assets/.drarovex/lib/%s";
	private static final String STANDARD_LIB_PATH_FMT = "lib/%s";
	/**
	 * Each of these is resolved and loaded at once, in this order, before the application
	 * library's dependencies are walked.
	 */
	private static final String[] ORDERED_PRELOAD_LIBS =
			new String[] { BASE_LIB_NAME, "cxx", "System" };
	private static final String UNPACKED_PATCH_DIRECTORY_NAME = "current";

	public static final String CREATE_THREAD = "create_thread";

	private static boolean sLoaded = false;

	private final IBinder mBinder = new RuntimeBinder();

	private Context mCtx;
	private static Environment sEnv = null;
	private static ArrayList<LoadListener> sLoadListeners = new ArrayList<LoadListener>();

	private Intent mIntent;

	public RuntimeService() {
		super();
	}

	/**
	 * When the system creates the service, onCreate replaces mCtx with the service itself; this
	 * constructor lets a caller supply another Context, such as an Activity.
	 */
	public RuntimeService(Context ctx) {
		super();
		mCtx = ctx;
	}

	@Override
	public void onCreate() {
		mCtx = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if its process is killed after
		// being started.
		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {

	}

	@Override
	public void onDestroy() {
	}

	public String[] getLibraryNames() {
		Bundle metaData = MetaData.getMetaData(mCtx);
		// Splits the android.app.libs meta-data value on runs of whitespace, so "v cxx
		// Application" gives three names. The key must be present, and a leading space yields an
		// empty first name.
		return metaData.getString("android.app.libs").split("\\s+");
	}

	public ArrayList<Library> getLibraries() throws IOException {
		// On success the ZipFile is left open, because returned fallback libraries hold streams
		// from its entries.
		final ZipFile zipFile = new ZipFile(mCtx.getApplicationInfo().sourceDir);
		try {
			return getLibraries(zipFile);
		} catch (IOException | RuntimeException e) {
			// Nothing reads from it after a failed lookup, so it is closed before a retry opens
			// another.
			zipFile.close();
			throw e;
		}
	}

	public ArrayList<Library> getLibraries(String[] libraryNames) throws IOException {
		// This zip stays open too, because fallbacks from the asset tree read from its entry
		// streams when they are extracted.
		final ZipFile zipFile = new ZipFile(mCtx.getApplicationInfo().sourceDir);
		return getLibraries(zipFile, libraryNames);
	}

	/**
	 * Lists the asset directories to try, most specific ABI first. For example, x86 gives x86,
	 * then armeabi-v7a, then armeabi. Any primary ABI other than the three listed, such as
	 * arm64-v8a, throws InvalidArchitectureException carrying that ABI.
	 */
	private String[] getFallbackAbis() throws IOException {
		String[] fallbackAbis;

		if (Build.CPU_ABI.equals("armeabi-v7a")) {
			fallbackAbis = new String[] {
				String.format(ASSETS_LIB_PATH_FMT, "armeabi-v7a"),
				String.format(ASSETS_LIB_PATH_FMT, "armeabi")
			};
		} else if (Build.CPU_ABI.equals("armeabi")) {
			fallbackAbis = new String[] {
				String.format(ASSETS_LIB_PATH_FMT, "armeabi")
			};
		} else if (Build.CPU_ABI.equals("x86")) {
			fallbackAbis = new String[] {
				String.format(ASSETS_LIB_PATH_FMT, "x86"),
				String.format(ASSETS_LIB_PATH_FMT, "armeabi-v7a"),
				String.format(ASSETS_LIB_PATH_FMT, "armeabi")
			};
		} else {
			throw new InvalidArchitectureException(
					String.format("No libraries supported for the host architecture %s.",
							Build.CPU_ABI), Build.CPU_ABI);
		}

		return fallbackAbis;
	}

    /**
     * Returns null unless the app is debuggable. Otherwise it returns the current subdirectory of
     * the private external_patch directory, which getDir creates if needed.
     */
    private File getExternalPatchDir() {
        File externalPatchDir = null;
        if (isDebuggable()) {
            final File externalPatchRoot = mCtx.getDir("external_patch", Context.MODE_PRIVATE);
            externalPatchDir = new File(externalPatchRoot, UNPACKED_PATCH_DIRECTORY_NAME);
        }

        return externalPatchDir;
    }

	/**
	 * Indexes file entries by full name so each library and ABI lookup is a map hit, not a scan;
	 * directory entries are left out.
	 */
	private Map<String, ZipEntry> getZipEntries(final ZipFile zipFile) {
		final Map<String, ZipEntry> zipEntries = new HashMap<String, ZipEntry>();
		final Enumeration<? extends ZipEntry> entries = zipFile.entries();
		while (entries.hasMoreElements()) {
			final ZipEntry entry = entries.nextElement();
			if (!entry.isDirectory()) {
				zipEntries.put(entry.getName(), entry);
			}
		}
		return zipEntries;
	}

	/**
	 * Resolves one library name, e.g. Application becomes libApplication.so, then builds its
	 * fallback chain. Returns null when Library.get gives no primary. Each ABI whose copy exists
	 * is linked behind the previous one, so missing ABIs leave no gap in the chain.
	 */
	private Library getLibrary(final String name,
							   final String[] fallbackAbis,
							   final File externalPatchDir,
							   final Map<String, ZipEntry> zipEntries,
							   final ZipFile zipFile)
									   throws IOException {
		Library library = null;
		File externalLibrary = null;
		if (externalPatchDir != null) {
			externalLibrary = new File(externalPatchDir, String.format("lib/%s/%s", Build.CPU_ABI, System.mapLibraryName(name)));
		}
		if (isDebuggable() && externalLibrary != null && externalLibrary.exists())
		{
			library = Library.get(externalLibrary.getAbsolutePath(), null);
		}
		else
		{
			final String libPath = mCtx.getApplicationInfo().nativeLibraryDir + "/" + System.mapLibraryName(name);
			library = Library.get(libPath, null);
		}

		if (library == null) {

			return null;
		}

		// Fallbacks are chained behind the primary library in ABI order.
		Library last = library;
		for (final String abi : fallbackAbis) {
			final Library fallback;
			File externalFallbackLibrary = null;
			if (externalPatchDir != null) {
				externalFallbackLibrary = new File(externalPatchDir, String.format("lib/%s/%s", abi, System.mapLibraryName(name)));
			}
			if (isDebuggable() && externalFallbackLibrary != null && externalFallbackLibrary.exists())
			{
				fallback = Library.get(externalFallbackLibrary.getAbsolutePath(), null);
			}
			else
			{
				// Looks up names such as assets/.drarovex/lib/armeabi/libApplication.so, built the
				// same way as the asset paths in getFallbackAbis.
				final ZipEntry libEntry = zipEntries.get(new StringBuilder()
				.append(String.format(ASSETS_LIB_PATH_FMT, abi))
				.append("/").append(System.mapLibraryName(name)).toString());
				if (libEntry != null) {
					// The path lib/<abi> is relative, so getAbsolutePath resolves it against the
					// process working directory, and the library contents come from the entry
					// stream.
					fallback = Library.get(
							new File(String.format(STANDARD_LIB_PATH_FMT, abi)).getAbsolutePath(),
							zipFile.getInputStream(libEntry),
							abi);
				} else {
					fallback = null;
				}
			}

			if (fallback != null) {
				last.setFallback(fallback);
				last = fallback;
			}
		}

		return library;
	}

	/**
	 * Keeps the given name order and silently skips names that do not resolve; no dependency
	 * ordering is applied.
	 */
	private ArrayList<Library> getLibraries(final ZipFile zipFile, final String[] libraryNames) throws IOException {
		final ArrayList<Library> libraries = new ArrayList<Library>();
		final String[] fallbackAbis = getFallbackAbis();
		final Map<String, ZipEntry> zipEntries = getZipEntries(zipFile);
		final File externalPatchDir = getExternalPatchDir();
		for (int i = 0; i < libraryNames.length; i++) {
			final Library library = getLibrary(libraryNames[i], fallbackAbis, externalPatchDir, zipEntries, zipFile);
			if (library != null) {
				libraries.add(library);
			}
		}
		return libraries;
	}

	/**
	 * Depth-first walk of linkage file names. Each name is cut to a library name by removing
	 * Library.PREFIX and Library.SUFFIX lengths from its ends. visited holds file names, so each
	 * library is entered once even when linkages form a cycle. A linkage that does not resolve is
	 * not marked visited, so a later reference to it looks it up again.
	 */
	private void addDeps(HashSet<String> visited, HashMap<String, Library> libs, Library library,
						 final String[] fallbackAbis,
						 final File externalPatchDir,
						 final Map<String, ZipEntry> zipEntries,
						 final ZipFile zipFile) throws IOException {
		for (String link : library.getLinkages()) {
			String name = link.substring(Library.PREFIX.length(),
					link.length() - Library.SUFFIX.length());

			if (!visited.contains(link)) {
				// A dependency that can't be read fails the load rather than going missing from the
				// load order.
				Library lib = getLibrary(name, fallbackAbis, externalPatchDir, zipEntries, zipFile);
				if (lib != null && name != null) {
					libs.put(link, lib);
					visited.add(link);
					addDeps(visited, libs, lib, fallbackAbis, externalPatchDir, zipEntries, zipFile);
				}
			}
		}
	}

	/**
	 * Preloads are resolved and loaded right here, before ordering. The application library is
	 * then added with its transitive dependencies, and the pending set is drained into load order.
	 */
	private ArrayList<Library> getLibraries(final ZipFile zipFile) throws IOException {
		HashMap<String, Library> libs = new HashMap<String, Library>();
		HashSet<String> pending = new HashSet<String>();

		final String[] fallbackAbis = getFallbackAbis();

		final Map<String, ZipEntry> zipEntries = getZipEntries(zipFile);
		final File externalPatchDir = getExternalPatchDir();

		// preload libraries, these need to be loaded first.
		for (String lib : ORDERED_PRELOAD_LIBS) {
			Library library = getLibrary(lib, fallbackAbis, externalPatchDir, zipEntries, zipFile);
			String fileName = Library.PREFIX + lib + Library.SUFFIX;

			pending.add(fileName);
			libs.put(fileName, library);

			library.load();
		}

		Library applib = getLibrary(APPLICATION_LIB_NAME, fallbackAbis, externalPatchDir, zipEntries, zipFile);
		pending.add("libApplication.so");
		libs.put("libApplication.so", applib);
		addDeps(pending, libs, applib, fallbackAbis, externalPatchDir, zipEntries, zipFile);

		ArrayList<Library> list = new ArrayList<Library>();
		long start = System.currentTimeMillis();
		// Each pass removes one pending library whose linkages are no longer pending. For example,
		// if Application links cxx and cxx links v, the order is v, cxx, Application. Among
		// several ready libraries, HashSet iteration order picks one.
		while (!pending.isEmpty()) {
			for (String fileName : pending) {
				Library lib = libs.get(fileName);
				boolean needed = false;
				for (String link : lib.getLinkages()) {
					if (pending.contains(link)) {
						needed = true;
						break;
					}
				}
				if (!needed) {
					pending.remove(fileName);
					list.add(lib);
					// Leaving the for-each right after remove avoids a
					// ConcurrentModificationException from the HashSet iterator; the while loop
					// then starts a fresh pass.
					break;
				}
			}
		}

		long stop = System.currentTimeMillis();
		// The millisecond difference is shown in seconds, so 250 ms is logged as 0.25s.
		Log.d("RuntimeService", "searching for libs took " + (stop - start) / 1000.0f + "s");

		return list;
	}
		
	/**
	 * Static synchronized, so it takes the same RuntimeService.class lock that loadLibraries
	 * holds.
	 */
	public static synchronized void addLoadListener(LoadListener listener) {
		sLoadListeners.add(listener);
	}


	private boolean isDebuggable() {
		return ((mCtx.getApplicationInfo().flags &
			ApplicationInfo.FLAG_DEBUGGABLE) != 0);
	}

	/**
	 * Returns the Activity's intent when mCtx is an Activity. Otherwise it returns the intent from
	 * the latest onBind, which is null before any bind.
	 */
	public Intent getIntent() {
		if (mCtx instanceof Activity) {
			return ((Activity)mCtx).getIntent();
		} else {
			return mIntent;
		}
	}

	/**
	 * Each call builds a new Environment tied to /data/local/tmp/<package>.env. Debug flags are
	 * copied from the start intent's extras only when the app is debuggable and extras exist. In
	 * every other case only NSUNRECOGNIZEDFORWARDINGDISABLED is set, to YES.
	 */
	public Environment getEnvironment() {

		final Environment env = new Environment(
				new File("/data/local/tmp/" + mCtx.getPackageName() + ".env"));
		Intent startIntent = getIntent();
		Bundle extras = null;

		{
			if (startIntent != null) {
				extras = startIntent.getExtras();
			}

			if (isDebuggable() && extras != null) {
				env.put(Environment.DEBUG_BUILD, "1");
				env.applyBoolean(Environment.EARLY_LIFECYCLE_DEBUG, extras);
				env.applyBoolean(Environment.WAIT_FOR_ATTACH, extras);
				env.applyBoolean(Environment.PROFILE, extras);
				env.applyBoolean(Environment.NSZOMBIEENABLED, extras);
				env.applyBoolean(Environment.NSUNRECOGNIZEDFORWARDINGDISABLED, extras);
				env.applyBoolean(Environment.MALLOCCORRUPTIONABORT, extras);
				env.applyBoolean(Environment.MALLOCGUARDEDGES, extras);
				env.applyBoolean(Environment.MALLOCSCRIBBLE, extras);
			} else {
				env.put(Environment.NSUNRECOGNIZEDFORWARDINGDISABLED, "YES");
			}

			String locale = Locale.getDefault();

			// The exact zh_TW and zh_HK checks must come before the generic zh prefix test, or
			// they would map to zh-Hans. For example, zh_SG falls to that test and becomes
			// zh-Hans, and iw_IL becomes he_IL.
			if (locale.equals(Locale.ZH_CN)) {
				locale = Locale.ZH_HANS;
			} else if (locale.equals(Locale.ZH_TW)) {
				locale = Locale.ZH_HANT;
			} else if (locale.equals(Locale.ZH_HK)) {
				locale = Locale.ZH_HANT;
			} else if (locale.charAt(0) == 'z' && locale.charAt(1) == 'h') {
				locale = Locale.ZH_HANS;
			} else if (locale.equals(Locale.IW_IL)) {
				locale = Locale.HE_IL;		
			}

			env.put(Environment.LOCALE, locale);

			env.put(Environment.LANGUAGES, Locale.languages());
			env.put(Environment.TZ, java.util.TimeZone.getDefault().getID());
			env.put(Environment.HOME, mCtx.getFilesDir());
			env.put(Environment.TMP, mCtx.getCacheDir());
			env.put(Environment.TEMP, mCtx.getCacheDir());
			env.put(Environment.TMPDIR, mCtx.getCacheDir());
			env.put(Environment.TEMPDIR, mCtx.getCacheDir());
			env.put(Environment.CACHEDIR, mCtx.getCacheDir());
			env.put(Environment.EXTERNAL_CACHEDIR, mCtx.getExternalCacheDir());
			// getObbDir exists from API level 11 (HONEYCOMB); older devices get the conventional
			// Android/obb/<package> path under external storage.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				env.put(Environment.OBBDIR, mCtx.getObbDir());
			} else {
				env.put(Environment.OBBDIR, new File(android.os.Environment.getExternalStorageDirectory(), "Android/obb/" + mCtx.getPackageName()));
			}
			env.put(Environment.PACKAGE_CODE_PATH, mCtx.getPackageCodePath());
			env.put(Environment.PACKAGE_RESOURCE_PATH, mCtx.getPackageResourcePath());
			env.put(Environment.PACKAGE_NAME, mCtx.getPackageName());
			env.put(Environment.ANDROID_DATA_DIRECTORY,
					android.os.Environment.getDataDirectory());
			env.put(Environment.ANDROID_DOWNLOAD_DIRECTORY,
					android.os.Environment.getDownloadCacheDirectory());
			env.put(Environment.ANDROID_EXTERNAL_STORAGE,
					android.os.Environment.getExternalStorageDirectory());

			env.put(Environment.CFFIXED_USER_HOME, mCtx.getFilesDir());
			env.put(Environment.CFPROCESSPATH, new File(mCtx.getPackageCodePath(),
					mCtx.getPackageName()));
		}

		// The latest environment replaces any earlier one, and getEnv reads from it.
		sEnv = env;
		return env;
	}

	public void loadLibraries() {
		// sLoaded is set only on success, so a failed load can be retried by a later bind. Loads and
		// addLoadListener hold the class lock, so two binds never load at once and the listener
		// list is not changed while a load goes through it.
		synchronized (RuntimeService.class) {
			if (!sLoaded) {
				try {
					final ArrayList<Library> libs = getLibraries();

					if (libs.size() == 0) {
						throw new CorruptedAPKException("No libraries found in application");
					}

					// The environment is built only after at least one library was found.
					LibraryLoader.load(libs, getEnvironment(), sLoadListeners);
					sLoaded = true;
				} catch (IOException e) {
					for (LoadListener listener : sLoadListeners) {
						listener.onFailure(e);
					}
				}

			}
		}
	}

	/**
	 * CREATE_THREAD defaults to true. In that case the binder is returned at once while loading
	 * continues on a new thread. With false, the bind call blocks until loadLibraries finishes.
	 */
	public IBinder onBind(Intent intent) {
		mIntent = intent;

		synchronized(this) {
			boolean createThread = intent.getBooleanExtra(CREATE_THREAD, true);
			if (createThread) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						loadLibraries();
					}
				}).start();
			} else {
				loadLibraries();
			}
		}

		return mBinder;
	}

	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when clients bind again
		// later.
		return true;
	}

	public void onRebind(Intent intent) {
	}

	/**
	 * Throws NullPointerException if called before getEnvironment has run in this process.
	 */
	public static String getEnv(String name) {
		return sEnv.get(name);
	}

	/**
	 * Gives clients in the same process a direct reference to the running service instance.
	 */
	public class RuntimeBinder extends Binder {
		public RuntimeService getService() {
			return RuntimeService.this;
		}
	}
	
}
