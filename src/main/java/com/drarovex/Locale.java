/*
 * Turns Java locale strings into language names, folding Chinese script variants into zh-Hans or
 * zh-Hant. languages sorts the available locales so the default locale and its language lead. It
 * then maps each locale through localeName, drops repeats while keeping first-seen order, and
 * joins the names with commas.
 */
package com.drarovex;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class Locale {
	public static final String ZH_CN 		= "zh_CN";
	public static final String ZH_TW 		= "zh_TW";
	public static final String ZH_HK 		= "zh_HK";
	public static final String ZH_HANS 		= "zh-Hans";
	public static final String ZH_HANS_ALT 	= "zh_hans";
	public static final String ZH_HANT 		= "zh-Hant";
	public static final String ZH_HANT_ALT 	= "zh_Hant";
	public static final String IW_IL 		= "iw_IL";
	public static final String HE_IL 		= "he_IL";

	public static String getDefault() {
		return java.util.Locale.getDefault().toString();
	}

	/**
	 * Matching is done on the lowercased string, so zh_Hans_CN matches the zh_hans prefix and
	 * gives zh-Hans. Any other string keeps the part before its first underscore, so en_US gives
	 * en and zh_TW gives zh.
	 */
	private static String localeName(String loc) {
		String locale = loc.toLowerCase();
		if (locale.startsWith(ZH_HANS_ALT) || locale.startsWith(ZH_HANS.toLowerCase())) {
			return ZH_HANS;
		} else if (locale.startsWith(ZH_HANT_ALT.toLowerCase()) || locale.startsWith(ZH_HANT.toLowerCase())) {
			return ZH_HANT;
		}

		return locale.split("_")[0];
	}

	public static String languages() {
		final java.util.Locale defLoc = java.util.Locale.getDefault();
		final String defaultLanguage = localeName(defLoc.toString());

		final java.util.Locale[] locales = java.util.Locale.getAvailableLocales();
		Arrays.sort(locales, new Comparator<java.util.Locale>() {
			@Override
			public int compare(final java.util.Locale locale, final java.util.Locale locale2){
				// Puts the default locale first, then locales of the default language, then the
				// rest by language code. Locales of the same language compare as 0, so the stable
				// object sort keeps their original order.
				int result = -1;

				if (locale.equals(locale2)) {
					result = 0;
				} else if (locale.equals(defLoc)) {
					result = -1;
				} else if (locale2.equals(defLoc)) {
					result = 1;
				} else {
					final String defLang = defLoc.getLanguage(); 
					final String lang1 = locale.getLanguage();
					final String lang2 = locale2.getLanguage();
					if (lang1.equals(lang2)) {
						result = 0;
					} else if (lang1.equals(defLang)) {
						result = -1;
					} else if (lang2.equals(defLang)) {
						result = 1;
					} else {
						result = lang1.compareTo(lang2);
					}
				}

				return result;
			}
		});

		// Keeps insertion order and ignores repeats: with default en_US, the en produced by other
		// English locales adds nothing.
		final Set<String> languages = new LinkedHashSet<String>();
		// The default language goes first.
		languages.add(defaultLanguage);

		for (java.util.Locale locale : locales) {
			final String localeName = localeName(locale.toString());
			languages.add(localeName);
		}

		final Iterator<String> iterator = languages.iterator();
		StringBuilder builder = new StringBuilder();
		while(iterator.hasNext()) {
			// Adds a separator only when another item follows, giving e.g. en, fr, de with no
			// trailing comma.
			builder.append(iterator.next()).append(iterator.hasNext() ? ", " : "");
		}

		return builder.toString();
	}
}
