/*
 * Implements AccountManagerFuture entirely in native code, so cancellation, state queries and
 * result retrieval with or without a timeout are answered by JNI methods. It uses the raw
 * interface, so both getResult forms return plain Object.
 */
package com.drarovex.androidkit.block;

import android.accounts.AccountManagerFuture;

import java.util.concurrent.TimeUnit;

public class AndroidBlockAccountManagerFuture   implements AccountManagerFuture{
    @Override
    public native boolean cancel(boolean mayInterruptIfRunning);

    @Override
    public native Object getResult();

    @Override
    public native Object getResult(long timeout, TimeUnit unit);

    @Override
    public native boolean isCancelled();

    @Override
    public native boolean isDone();


}
