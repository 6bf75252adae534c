package io.tallera.android.configuration;

public final class R
{
	private R()
	{
	}
}
