// Stand-in for Scoreloop's manager singleton (a game server with sign-in that isn't rebuilt here).
package com.scoreloop.client.android.ui;

import android.content.Context;

public class ScoreloopManagerSingleton
{
	private static ScoreloopManager s_oManager = null;

	public static void init(Context oContext, String sGameSecret)
	{
		if (s_oManager == null)
			s_oManager = new ScoreloopManager();
	}

	public static ScoreloopManager get()
	{
		if (s_oManager == null)
			throw new IllegalStateException("ScoreloopManagerSingleton.init was not called");
		return s_oManager;
	}

	public static void destroy()
	{
		s_oManager = null;
	}
}
