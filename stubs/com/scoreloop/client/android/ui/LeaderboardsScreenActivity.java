// Stand-in for Scoreloop's leaderboard screen (a game server with sign-in that isn't rebuilt
// here): lists the scores that the stand-in recorded for the intent's "mode", highest first.
package com.scoreloop.client.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.scoreloop.client.android.core.model.Score;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LeaderboardsScreenActivity extends Activity
{
	/**
	 * Makes no network request and lists only scores kept in this process, unlike Scoreloop's
	 * screen, which loads its leaderboards from the Scoreloop server.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		int iMode = getIntent().getIntExtra("mode", 0);
		List<Score> oScores = new ArrayList<Score>();
		for (Score oScore : ScoreloopManagerSingleton.get().getScores())
			if (oScore.getMode() != null && oScore.getMode() == iMode)
				oScores.add(oScore);

		Collections.sort(oScores, new Comparator<Score>()
		{
			public int compare(Score a, Score b)
			{
				return b.getResult().compareTo(a.getResult());
			}
		});

		LinearLayout oList = new LinearLayout(this);
		oList.setOrientation(LinearLayout.VERTICAL);
		TextView oTitle = new TextView(this);
		oTitle.setText("Leaderboard, mode " + iMode);
		oList.addView(oTitle);

		NumberFormat nf = NumberFormat.getInstance();
		for (int i = 0; i < oScores.size(); i++)
		{
			TextView oRow = new TextView(this);
			oRow.setText((i + 1) + ". " + nf.format(oScores.get(i).getResult()) + " (level " + oScores.get(i).getLevel() + ")");
			oList.addView(oRow);
		}
		if (oScores.isEmpty())
		{
			TextView oEmpty = new TextView(this);
			oEmpty.setText("No scores yet");
			oList.addView(oEmpty);
		}
		setContentView(oList);
	}
}
