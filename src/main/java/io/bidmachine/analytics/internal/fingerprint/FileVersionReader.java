package io.bidmachine.analytics.internal.fingerprint;

import io.bidmachine.analytics.ReaderConfig;
import io.bidmachine.analytics.internal.reader.FileSourceBase;

import java.io.File;
import java.io.FileNotFoundException;

import kotlin.coroutines.Continuation;

/**
 * Derives a per-rule version key from file metadata, so the key changes whenever the file is
 * rewritten or resized.
 */
public abstract class FileVersionReader extends FileSourceBase {


    public abstract File getRuleFile(ReaderConfig.Rule rule);

    // Builds a version key for the rule's file from its modification time and size.
    @Override
    public Object read(ReaderConfig.Rule rule, Continuation continuation) {
        try {
            File file = getRuleFile(rule);
            if (file.exists()) {
                return file.lastModified() + "_" + file.length();
            } else {
                // A missing file fails the read instead of yielding a key, so an absent file never
                // matches a stored version.
                throw new FileNotFoundException();
            }
        } catch (Throwable throwable) {
            // Every failure, checked or not, propagates to the caller unchanged.
            throw rethrow(throwable);
        }
    }

    // Rethrows a checked exception without declaring it, as the overridden method has no throws clause.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
