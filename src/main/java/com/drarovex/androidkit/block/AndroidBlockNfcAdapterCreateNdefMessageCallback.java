/*
 * Builds, in native code, the NdefMessage pushed to a peer when an NFC Beam connection is made.
 */
package com.drarovex.androidkit.block;

import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;

public class AndroidBlockNfcAdapterCreateNdefMessageCallback implements NfcAdapter.CreateNdefMessageCallback {
    @Override
    public native NdefMessage createNdefMessage(NfcEvent event);
}
