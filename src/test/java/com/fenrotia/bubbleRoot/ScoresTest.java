/*
 * Robolectric tests for the score screens. ScoreMenu is opened with a score_type extra, and its
 * buttons must start LeaderboardsScreenActivity with a mode derived from that type. HighScores
 * must show the best ten scores of one kind from the scores table. Rows go straight into the
 * BubbleDatabase table before the screen is built, so everything the table shows comes from that
 * query.
 */
package com.fenrotia.bubbleRoot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.TextView;

import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The score menu's choice of leaderboard mode and the local high score table.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoresTest
{
	// clicks a score menu button and returns the leaderboard intent that it started
	private static Intent leaderboardFrom(Intent oOpen, int iButtonId)
	{
		// Each call builds a new menu from oOpen, clicks one button and requires the started
		// intent to target LeaderboardsScreenActivity.
		ScoreMenu oMenu = Robolectric.buildActivity(ScoreMenu.class, oOpen).setup().get();
		oMenu.findViewById(iButtonId).performClick();
		Intent oStarted = shadowOf(oMenu).getNextStartedActivity();
		assertEquals(LeaderboardsScreenActivity.class.getName(), oStarted.getComponent().getClassName());
		return oStarted;
	}

	@Test
	public void scoreMenuMapsScoreTypeToLeaderboardMode()
	{
		// score_type -> mode, the last rows being types with no mode of their own
		int[][] iTable = { { 4, 1 }, { 2, 2 }, { 3, 3 }, { 0, 4 }, { 5, 5 }, { 1, 0 }, { 7, 0 } };
		for (int[] iRow : iTable)
		{
			Intent oOpen = new Intent().putExtra("score_type", iRow[0]);
			assertEquals("score_type " + iRow[0], iRow[1], leaderboardFrom(oOpen, R.id.button_score_global).getIntExtra("mode", -1));
		}

		// opened with no extras, the menu takes game id 1
		Intent oGlobal = leaderboardFrom(new Intent(), R.id.button_score_global);
		// With no extras, mode 0 is expected, and the global button adds no leaderboard extra, so
		// the -1 default comes back.
		assertEquals(0, oGlobal.getIntExtra("mode", -1));
		assertEquals(-1, oGlobal.getIntExtra("leaderboard", -1));

		// The local button adds leaderboard 3 next to the mode; type 2 gives mode 2.
		Intent oLocal = leaderboardFrom(new Intent().putExtra("score_type", 2), R.id.button_score_local);
		assertEquals(2, oLocal.getIntExtra("mode", -1));
		assertEquals(3, oLocal.getIntExtra("leaderboard", -1));
	}

	/**
	 * Fills the columns HighScores is expected to filter on (type, colours, width, height) along
	 * with the name and the score.
	 */
	private static void insertScore(SQLiteDatabase oDb, String sName, int iScore, int iType, int iColors, int iWidth, int iHeight)
	{
		ContentValues oRow = new ContentValues();
		oRow.put("scorer_name", sName);
		oRow.put("score", iScore);
		oRow.put("score_type", iType);
		oRow.put("colors", iColors);
		oRow.put("width", iWidth);
		oRow.put("height", iHeight);
		oDb.insert("scores", null, oRow);
	}

	// opens the table and returns its ten rows as "name score" (the header is child 0)
	private static String[] shownRows(HighScores oScreen)
	{
		ViewGroup oTable = (ViewGroup) oScreen.findViewById(R.id.main_score_table);
		// A header plus exactly ten rows, filled or not; an empty row reads as its position, a
		// blank name and 0, for example "4.  0".
		assertEquals(11, oTable.getChildCount());
		String[] sRows = new String[10];
		for (int i = 0; i < 10; i++)
		{
			ViewGroup oRow = (ViewGroup) oTable.getChildAt(i + 1);
			sRows[i] = ((TextView) oRow.findViewById(R.id.tablerow_score_pos)).getText() + " "
					+ ((TextView) oRow.findViewById(R.id.tablerow_score_name)).getText() + " "
					+ ((TextView) oRow.findViewById(R.id.tablerow_score_value)).getText();
		}
		return sRows;
	}

	@Test
	public void highScoresListTheRowsOfOneKindBestFirst()
	{
		// Three rows are classic with 4 colours at 12 by 14; each of the others differs in a
		// single field and must be left out.
		SQLiteDatabase oDb = BubbleDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
		insertScore(oDb, "Ann", 500, 0, 4, 12, 14);
		insertScore(oDb, "Bob", 900, 0, 4, 12, 14);
		insertScore(oDb, "Cy", 120, 0, 4, 12, 14);
		insertScore(oDb, "OtherColours", 990, 0, 3, 12, 14);
		insertScore(oDb, "OtherSize", 980, 0, 4, 16, 18);
		insertScore(oDb, "Standard", 700, 1, 0, 0, 0);
		insertScore(oDb, "StandardSized", 800, 1, 4, 12, 14);

		Intent oOpen = new Intent().putExtra("score_type", 0).putExtra("score_colors", 4).putExtra("score_width", 12).putExtra("score_height", 14);
		HighScores oClassic = Robolectric.buildActivity(HighScores.class, oOpen).setup().get();
		String[] sRows = shownRows(oClassic);
		assertEquals("1. Bob 900", sRows[0]);
		assertEquals("2. Ann 500", sRows[1]);
		assertEquals("3. Cy 120", sRows[2]);
		// Only three rows match, so positions 4 to 10 stay empty.
		for (int i = 3; i < 10; i++)
			assertEquals((i + 1) + ".  0", sRows[i]);
		assertEquals("Classic, 4 colours, 12 x 14 grid", ((TextView) oClassic.findViewById(R.id.high_score_desc)).getText().toString());

		// other rule types ignore the size extras and query with zeros
		oOpen.putExtra("score_type", 1);
		HighScores oStandard = Robolectric.buildActivity(HighScores.class, oOpen).setup().get();
		sRows = shownRows(oStandard);
		assertEquals("1. Standard 700", sRows[0]);
		assertEquals("2.  0", sRows[1]);
		assertEquals("Arcade: Standard", ((TextView) oStandard.findViewById(R.id.high_score_desc)).getText().toString());
	}
}
