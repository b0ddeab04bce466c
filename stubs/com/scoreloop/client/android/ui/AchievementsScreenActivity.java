// Stand-in for Scoreloop's achievements screen (a game server with sign-in that isn't rebuilt
// here): lists the awards that the stand-in recorded as achieved, then the counted ones.
package com.scoreloop.client.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

public class AchievementsScreenActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		LinearLayout oList = new LinearLayout(this);
		oList.setOrientation(LinearLayout.VERTICAL);
		TextView oTitle = new TextView(this);
		oTitle.setText("Achievements");
		oList.addView(oTitle);

		for (String sAward : ScoreloopManagerSingleton.get().getAchievedAwards())
		{
			TextView oRow = new TextView(this);
			oRow.setText(sAward);
			oList.addView(oRow);
		}
		for (Map.Entry<String, Integer> oCount : ScoreloopManagerSingleton.get().getAwardCounts().entrySet())
		{
			TextView oRow = new TextView(this);
			oRow.setText(oCount.getKey() + ": " + oCount.getValue());
			oList.addView(oRow);
		}
		setContentView(oList);
	}
}
