/*
 * An EditText whose pre-IME key handling is native; the constructor only passes the context
 * through.
 */
package com.drarovex;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

public class GLEditText extends EditText {

        public GLEditText(Context context) {
                super(context);
        }
        
        @Override
        public native boolean onKeyPreIme(int keyCode, KeyEvent event); 
}
