/*
 * Notifies native code once an NDEF push to a peer device succeeds.
 */
package com.drarovex.androidkit.block;

import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;

public class AndroidBlockNfcAdapterOnNdefPushCompleteCallback implements NfcAdapter.OnNdefPushCompleteCallback {
    @Override
    public native void onNdefPushComplete(NfcEvent event);
}
