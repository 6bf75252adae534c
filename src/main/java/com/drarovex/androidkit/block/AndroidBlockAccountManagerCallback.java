/*
 * Hands the future of each finished AccountManager operation to a native run method via JNI.
 */
package com.drarovex.androidkit.block;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;

public class AndroidBlockAccountManagerCallback implements AccountManagerCallback {
    @Override
    public native void run(AccountManagerFuture future);
}
