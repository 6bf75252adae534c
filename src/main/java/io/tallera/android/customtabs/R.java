package io.tallera.android.customtabs;

public final class R
{
	private R()
	{
	}

	public static final class anim
	{
		public static int customtabs_app_enter = 2130771994;
		public static int customtabs_app_exit = 2130771995;
		public static int customtabs_tabs_enter = 2130771996;
		public static int customtabs_tabs_exit = 2130771997;

		private anim()
		{
		}
	}
}
