package com.fenrotia.bubbleRoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.TextView;

import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The arcade games on the board: level ends, game over, time trial's clock, drop mode's holder and
 * continuing a saved game. Boards run on BurstView's own thread, started through the fake surface
 * holder as the system would; taps go to the cells the thread reports in its saved state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ArcadeGameTest.AndroidManagedDialogs.class)
public class ArcadeGameTest
{
	private static final int WIDTH = 480;
	private static final int HEIGHT = 800;
	private static final String AWARDS = "com.fenrotia.bubble.burster.awards.";

	private BurstView m_oBoard;

	@Before
	public void setUp()
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("hints_disabled", true).commit();
	}

	@After
	public void tearDown()
	{
		if (m_oBoard != null)
			for (SurfaceHolder.Callback oCallback : shadowOf(m_oBoard).getFakeSurfaceHolder().getCallbacks())
				oCallback.surfaceDestroyed(shadowOf(m_oBoard).getFakeSurfaceHolder());
	}

	@Test
	public void finishedLevelShowsItsSummaryAndNextLevelAddsItsLives()
	{
		BubbleGame oGame = startGame(1);
		// A known board: the New button deals it from the board's random source.
		BurstView.getThread().setRandom(new Random(1));
		oGame.findViewById(R.id.new_game).performClick();
		startBoard(oGame);
		assertEquals("Lives: 20", text(oGame, R.id.balls_left));

		// Level 1 of standard has 3 colours and no specials: a group of n scores n * n * 3 / 2.
		int iScore = 0;
		for (List<Integer> oGroup = largestGroup(); oGroup.size() > 1; oGroup = largestGroup())
		{
			pop(oGroup);
			iScore += oGroup.size() * oGroup.size() * 3 / 2;
		}
		int iLeft = board("colid").size();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, "the level complete dialog");

		AlertDialog oSummary = ShadowAlertDialog.getLatestAlertDialog();
		int iClearBonus = (iLeft == 0) ? 250 : 0;
		assertEquals("Level Complete", shadowOf(oSummary).getTitle().toString());
		assertEquals("Lives lost", text(oSummary, R.id.lives_lost_desc));
		assertEquals(format(iLeft), text(oSummary, R.id.lives_lost_value));
		assertEquals(format(iScore), text(oSummary, R.id.level_score_value));
		assertEquals(format(iClearBonus), text(oSummary, R.id.bonus_score_value));
		assertEquals(format(250), text(oSummary, R.id.level_complete_score_value));
		assertEquals(format(iScore + iClearBonus + 250), text(oSummary, R.id.total_score_value));

		click(oSummary, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Level 2", text(oGame, R.id.current_level));
		// Bubbles left cost lives; level 2 brings 5.
		assertEquals("Lives: " + (20 - iLeft + 5), text(oGame, R.id.balls_left));
		assertEquals(120, board("colid").size());
	}

	@Test
	public void gameOverDialogShowsThisGamesScoreAndCompletionGivesItsAward()
	{
		BubbleGame oGame = startGame(1);
		endLevel(oGame, 25, 1234);
		AlertDialog oDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Game Over", shadowOf(oDialog).getTitle().toString());
		// 1234 and level 1's complete bonus of 250
		assertEquals("You reached level 1 with a score of " + format(1484) + ".", shadowOf(oDialog).getMessage().toString());
		assertFalse(ScoreloopManagerSingleton.get().isAwardAchieved(AWARDS + "completegamechallenge"));

		click(oDialog, AlertDialog.BUTTON_POSITIVE);
		for (int i = 1; i < 10; i++)
		{
			endLevel(oGame, 0, 100);
			click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		}
		endLevel(oGame, 0, 100);

		oDialog = ShadowAlertDialog.getLatestAlertDialog();
		Score oScore = ScoreloopManagerSingleton.get().getScores().get(1);
		assertEquals("Game Complete!", shadowOf(oDialog).getTitle().toString());
		assertEquals("You have completed every level! Final score: " + format(oScore.getResult()), shadowOf(oDialog).getMessage().toString());
		assertEquals(10, (int) oScore.getLevel());
		assertTrue(ScoreloopManagerSingleton.get().isAwardAchieved(AWARDS + "completegamechallenge"));
	}

	@Test
	public void clearedClassicBoardCountsTowardsTheClearsAward()
	{
		BubbleGame oGame = startGame(0);
		endLevel(oGame, 2, 500);
		assertNull(ScoreloopManagerSingleton.get().getAwardCounts().get(AWARDS + "10classicclears"));

		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		endLevel(oGame, 0, 500);
		assertEquals(1, (int) ScoreloopManagerSingleton.get().getAwardCounts().get(AWARDS + "10classicclears"));
	}

	@Test
	public void gameOverSubmitsTheScoreInTheRuleTypesMode()
	{
		int[] aModeOfRuleType = { 4, 0, 2, 3, 1, 5 };
		for (int iType = 0; iType < aModeOfRuleType.length; iType++)
		{
			startGame(iType).OnGameOver(false);
			Score oScore = ScoreloopManagerSingleton.get().getScores().get(iType);
			assertEquals("mode of rule type " + iType, aModeOfRuleType[iType], (int) oScore.getMode());
			assertEquals(1, (int) oScore.getLevel());
		}
	}

	@Test
	public void timeTrialClockCountsDownAndAClockBubbleAddsTime()
	{
		BubbleGame oGame = startGame(3);
		List<Integer> oClockGroup = clockGroup();
		for (int i = 0; i < 20 && oClockGroup == null; i++)
		{
			oGame.findViewById(R.id.new_game).performClick();
			oClockGroup = clockGroup();
		}
		assertNotNull("a board with a clock bubble to pop", oClockGroup);
		assertEquals("Time: 5:00", text(oGame, R.id.balls_left));

		startBoard(oGame);
		waitFor(() -> !text(oGame, R.id.balls_left).equals("Time: 5:00"), "the clock to tick");
		assertTrue(text(oGame, R.id.balls_left), text(oGame, R.id.balls_left).matches("Time: 4:5\\d"));

		// A clock bubble adds 10 seconds, so the time shown goes back above 5:00.
		pop(oClockGroup);
		waitFor(() -> text(oGame, R.id.balls_left).matches("Time: 5:(0[1-9]|[1-5]\\d)"), "time added by the clock bubble");
	}

	@Test
	public void timeTrialEndsOnceWhenTheTimeRunsOut()
	{
		BubbleGame oGame = startGame(3);
		// Half a second left on the board's clock, as restored after the process was stopped.
		Bundle oState = BurstView.getThread().saveState(new Bundle());
		oState.putDouble("m_dCurrentTime", 299500);
		BurstView.getThread().restoreState(oState);
		startBoard(oGame);

		List<Score> oScores = ScoreloopManagerSingleton.get().getScores();
		waitFor(() -> !oScores.isEmpty(), "game over when the time ran out");
		assertEquals("Time: 0:00", text(oGame, R.id.balls_left));
		assertEquals("Game Over", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// The board's clock runs on and keeps reporting the time.
		waitFor(() -> BurstView.getThread().saveState(new Bundle()).getDouble("m_dCurrentTime") > 301500, "the board's clock");
		idle();
		assertEquals(1, oScores.size());
	}

	@Test
	public void dropHolderShiftsWithTheArrowsAndReleasesIntoTheColumns()
	{
		// Level 1 of drop mode: 10 x 12, rows 0-3 dealt and the holder in row 11; 6 drops.
		BubbleGame oGame = startGame(5);
		idle();
		assertEquals("Drops left: 6", text(oGame, R.id.current_level));
		assertEquals("Next drop: 0:30", text(oGame, R.id.balls_left));
		startBoard(oGame);

		List<Integer> oHolder = row(11);
		tap(20, 10);
		List<Integer> oShifted = new ArrayList<Integer>(oHolder.subList(1, 10));
		oShifted.add(oHolder.get(0));
		assertEquals(oShifted, row(11));
		tap(WIDTH - 20, 10);
		assertEquals(oHolder, row(11));

		// The middle of the holder: the first tap arms it, the second releases.
		tap(WIDTH / 2, 10);
		tap(WIDTH / 2, 10);
		assertEquals(oHolder, row(4));
		assertFalse(row(11).contains(null));
		waitFor(() -> text(oGame, R.id.current_level).equals("Drops left: 5"), "one drop fewer");
	}

	@Test
	public void dropComesByItselfAndTheNextAfterTheDropGap()
	{
		BubbleGame oGame = startGame(5);
		Bundle oState = BurstView.getThread().saveState(new Bundle());
		oState.putDouble("m_dCurrentTime", 1500);
		BurstView.getThread().restoreState(oState);
		List<Integer> oHolder = row(11);
		startBoard(oGame);

		waitFor(() -> text(oGame, R.id.current_level).equals("Drops left: 5"), "a drop by itself");
		assertEquals(oHolder, row(4));
		// Level 1's drop gap is 20 s.
		assertTrue(text(oGame, R.id.balls_left), text(oGame, R.id.balls_left).matches("Next drop: 0:(1[5-9]|20)"));
	}

	@Test
	public void releaseOntoAFullColumnEndsTheGameAsFailed()
	{
		BubbleGame oGame = startGame(5);
		// Column 0 filled up to row 10, just below the holder.
		Bundle oState = BurstView.getThread().saveState(new Bundle());
		for (int iY = 4; iY <= 10; iY++)
		{
			oState.getIntegerArrayList("xcoord").add(0);
			oState.getIntegerArrayList("ycoord").add(iY);
			oState.getIntegerArrayList("colid").add(iY % 3);
			oState.getIntegerArrayList("overlay").add(0);
			oState.getIntegerArrayList("selected").add(0);
		}
		BurstView.getThread().restoreState(oState);
		startBoard(oGame);

		tap(WIDTH / 2, 10);
		tap(WIDTH / 2, 10);
		idle();
		AlertDialog oDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Game Over", shadowOf(oDialog).getTitle().toString());
		// No level complete bonus for a failed drop.
		assertEquals("You reached level 1 with a score of 0.", shadowOf(oDialog).getMessage().toString());
		assertEquals(0.0, ScoreloopManagerSingleton.get().getScores().get(0).getResult(), 0.0);
	}

	@Test
	public void continueRestoresTheSavedLevelScoreAndLives()
	{
		BubbleGame oGame = startGame(1);
		// 3 bubbles left: 17 lives, 1000 + 250 points; next level adds 5 lives and saves.
		endLevel(oGame, 3, 1000);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, ((BubbleBurstApplication) oGame.getApplication()).getSettings().getInt("savelevel_type", 0));

		CompleteBubbleBurster oMenu = Robolectric.buildActivity(CompleteBubbleBurster.class).setup().get();
		oMenu.findViewById(R.id.gamemenu_continue_game).performClick();
		Intent oContinue = shadowOf(oMenu).getNextStartedActivityForResult().intent;
		BubbleGame oContinued = Robolectric.buildActivity(BubbleGame.class, oContinue).setup().get();
		assertEquals("Level 2", text(oContinued, R.id.current_level));
		assertEquals("Lives: 22", text(oContinued, R.id.balls_left));

		// Lives run out on level 2: 1250 and level 2's complete bonus of 500.
		endLevel(oContinued, 99, 0);
		assertEquals("You reached level 2 with a score of " + format(1750) + ".", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void everyRuleTypesLevelsHaveSizeAndColours()
	{
		BubbleGame oGame = startGame(1);
		for (int iType = 0; iType < 6; iType++)
		{
			GameRules oRules = new GameRules(iType, oGame);
			assertTrue(oRules.GetLevelCount() > 0);
			for (int i = 0; i < oRules.GetLevelCount(); i++)
			{
				oRules.LoadLevelDetails(i, false);
				LevelData oLevel = oRules.GetCurrentLevel();
				String sLevel = "rule type " + iType + " level " + i;
				assertTrue(sLevel, oLevel.GetGridWidth() > 0 && oLevel.GetGridHeight() > 0);
				assertTrue(sLevel, oLevel.GetGridColors() > 0 && oLevel.GetGridColors() <= 7);
			}
		}
	}

	private BubbleGame startGame(int iGameType)
	{
		Intent oIntent = new Intent(RuntimeEnvironment.getApplication(), BubbleGame.class).putExtra("gametype", iGameType);
		return Robolectric.buildActivity(BubbleGame.class, oIntent).setup().get();
	}

	/** Creates and sizes the board's surface, which starts its thread. */
	private void startBoard(BubbleGame oGame)
	{
		m_oBoard = (BurstView) oGame.findViewById(R.id.burstview);
		ShadowSurfaceView.FakeSurfaceHolder oHolder = shadowOf(m_oBoard).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback oCallback : oHolder.getCallbacks())
		{
			oCallback.surfaceCreated(oHolder);
			oCallback.surfaceChanged(oHolder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
		}
	}

	/** Ends the level as the board thread's "gameover" message does. */
	private void endLevel(BubbleGame oGame, int iBallsLeft, int iBoardScore)
	{
		Bundle oData = new Bundle();
		oData.putInt("balls", iBallsLeft);
		oData.putInt("actual_score", iBoardScore);
		((BurstView) oGame.findViewById(R.id.burstview)).m_BoardListener.BoardEventListener("gameover", oData);
	}

	/** One saved list of the board thread ("colid", "overlay"), by cell x * 100 + y. */
	private Map<Integer, Integer> board(String sList)
	{
		Bundle oState = BurstView.getThread().saveState(new Bundle());
		Map<Integer, Integer> oCells = new HashMap<Integer, Integer>();
		for (int i = 0; i < oState.getIntegerArrayList(sList).size(); i++)
			oCells.put(oState.getIntegerArrayList("xcoord").get(i) * 100 + oState.getIntegerArrayList("ycoord").get(i), oState.getIntegerArrayList(sList).get(i));
		return oCells;
	}

	private List<Integer> row(int iY)
	{
		Map<Integer, Integer> oColours = board("colid");
		List<Integer> oRow = new ArrayList<Integer>();
		for (int iX = 0; iX < 10; iX++)
			oRow.add(oColours.get(iX * 100 + iY));
		return oRow;
	}

	/** The cells joined to iCell in its colour. */
	private List<Integer> group(Map<Integer, Integer> oColours, int iCell)
	{
		List<Integer> oGroup = new ArrayList<Integer>();
		oGroup.add(iCell);
		for (int i = 0; i < oGroup.size(); i++)
			for (int iNext : new int[] { oGroup.get(i) - 100, oGroup.get(i) + 100, oGroup.get(i) - 1, oGroup.get(i) + 1 })
				if (oColours.get(iCell).equals(oColours.get(iNext)) && !oGroup.contains(iNext))
					oGroup.add(iNext);
		return oGroup;
	}

	private List<Integer> largestGroup()
	{
		Map<Integer, Integer> oColours = board("colid");
		List<Integer> oLargest = new ArrayList<Integer>();
		for (int iCell : oColours.keySet())
		{
			List<Integer> oGroup = group(oColours, iCell);
			if (oGroup.size() > oLargest.size())
				oLargest = oGroup;
		}
		return oLargest;
	}

	/** A group of two or more that holds a clock bubble (overlay 7), or null. */
	private List<Integer> clockGroup()
	{
		Map<Integer, Integer> oColours = board("colid");
		for (Map.Entry<Integer, Integer> oOverlay : board("overlay").entrySet())
			if (oOverlay.getValue() == 7 && group(oColours, oOverlay.getKey()).size() > 1)
				return group(oColours, oOverlay.getKey());
		return null;
	}

	/** Taps the group to select it, again to pop it, and waits until the board thread removed it. */
	private void pop(List<Integer> oGroup)
	{
		Bundle oState = BurstView.getThread().saveState(new Bundle());
		int iCell = oState.getInt("m_ballRadius");
		int iCount = oState.getIntegerArrayList("colid").size();
		float fX = (float) (oState.getDouble("m_GridXOffset") + (oGroup.get(0) / 100 + 0.5) * iCell);
		float fY = HEIGHT - (oGroup.get(0) % 100 + 0.5f) * iCell;
		tap(fX, fY);
		tap(fX, fY);
		waitFor(() -> board("colid").size() == iCount - oGroup.size(), "the group to pop");
		idle();
	}

	private void tap(float fX, float fY)
	{
		m_oBoard.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fX, fY, 0));
		m_oBoard.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, fX, fY, 0));
	}

	private void click(AlertDialog oDialog, int iButton)
	{
		oDialog.getButton(iButton).performClick();
		idle();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; the board thread runs on real time. */
	private static void waitFor(BooleanSupplier oCondition, String sWhat)
	{
		for (long lEnd = System.currentTimeMillis() + 5000; System.currentTimeMillis() < lEnd; )
		{
			idle();
			if (oCondition.getAsBoolean())
				return;
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		fail("waited 5 s for " + sWhat);
	}

	private static String text(BubbleGame oGame, int iId)
	{
		return ((TextView) oGame.findViewById(iId)).getText().toString();
	}

	private static String text(AlertDialog oDialog, int iId)
	{
		return ((TextView) oDialog.findViewById(iId)).getText().toString();
	}

	private static String format(double dNumber)
	{
		return NumberFormat.getInstance().format(dNumber);
	}

	/**
	 * Robolectric's ShadowActivity builds a managed dialog without running its onCreate and calls
	 * onPrepareDialog only once, before that; Android runs onCreate when it builds the dialog and
	 * onPrepareDialog before every show, which the level complete dialog relies on. Here Android's
	 * own showDialog, dismissDialog and removeDialog run.
	 */
	@Implements(Activity.class)
	public static class AndroidManagedDialogs extends ShadowActivity
	{
		@Implementation
		protected boolean showDialog(int iId, Bundle oArgs)
		{
			return reflector(ManagedDialogs.class, realActivity).showDialog(iId, oArgs);
		}

		@Implementation
		protected void dismissDialog(int iId)
		{
			reflector(ManagedDialogs.class, realActivity).dismissDialog(iId);
		}

		@Implementation
		protected void removeDialog(int iId)
		{
			reflector(ManagedDialogs.class, realActivity).removeDialog(iId);
		}
	}

	@ForType(Activity.class)
	interface ManagedDialogs
	{
		@Direct
		boolean showDialog(int iId, Bundle oArgs);

		@Direct
		void dismissDialog(int iId);

		@Direct
		void removeDialog(int iId);
	}
}
