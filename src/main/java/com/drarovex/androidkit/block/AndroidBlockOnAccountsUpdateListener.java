/*
 * Delivers the device's current account list to native code whenever the accounts change.
 */
package com.drarovex.androidkit.block;

import android.accounts.Account;
import android.accounts.OnAccountsUpdateListener;

public class AndroidBlockOnAccountsUpdateListener implements OnAccountsUpdateListener {
    @Override
    public native void onAccountsUpdated(Account[] accounts);
}
