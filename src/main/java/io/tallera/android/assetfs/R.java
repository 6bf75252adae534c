package io.tallera.android.assetfs;

public final class R
{
	private R()
	{
	}
}
