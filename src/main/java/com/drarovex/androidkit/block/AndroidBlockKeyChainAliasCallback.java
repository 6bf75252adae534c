/*
 * Passes the chosen KeyChain alias, null if none was chosen, to native code.
 */
package com.drarovex.androidkit.block;

import android.security.KeyChainAliasCallback;

public class AndroidBlockKeyChainAliasCallback implements KeyChainAliasCallback {
    @Override
    public native void alias(String alias);
}
