/*
 * Native code supplies the file Uris to send over Android Beam for an NFC event.
 */
package com.drarovex.androidkit.block;

import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;

public class AndroidBlockNfcAdapterCreateBeamUrisCallback implements NfcAdapter.CreateBeamUrisCallback {
    @Override
    public native Uri[] createBeamUris(NfcEvent event);
}
