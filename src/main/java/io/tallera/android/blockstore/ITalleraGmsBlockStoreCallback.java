/*
 * Callback receiving block store bytes on success or a message on failure.
 */
package io.tallera.android.blockstore;

public interface ITalleraGmsBlockStoreCallback
{
	void OnSuccess(byte[] data);

	void OnFailure(String msg);
}
