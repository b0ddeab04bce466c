package com.fenrotia.bubbleRoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.fenrotia.bubbleRoot.BoardHarness.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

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
		stopSurface(m_oBoard);
	}

	@Test
	public void finishedLevelShowsItsSummaryAndNextLevelAddsItsLives()
	{
		BubbleGame oGame = startGame(1);
		// A known board: the New button deals it from the board's random source.
		BurstView.getThread().setRandom(new Random(1));
		oGame.findViewById(R.id.new_game).performClick();
		m_oBoard = startSurface(oGame, WIDTH, HEIGHT);
		assertEquals("Lives: 20", text(oGame, R.id.balls_left));

		// Level 1 of standard has 3 colours and no specials: a group of n scores n * n * 3 / 2.
		int iScore = 0;
		for (Set<Integer> oGroup = largestGroup(); oGroup.size() > 1; oGroup = largestGroup())
		{
			pop(m_oBoard, HEIGHT, oGroup);
			iScore += oGroup.size() * oGroup.size() * 3 / 2;
		}
		int iLeft = cells("colid").size();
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
		assertEquals(120, cells("colid").size());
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
	public void boardLeftWithOnlyMulticolourBubblesEnds()
	{
		// A lone multicolour bubble, then two touching ones: tapping one selects only itself.
		for (int iMulticolour = 1; iMulticolour <= 2; iMulticolour++)
		{
			BubbleGame oGame = startGame(0);
			// A pair in column 0; the multicolour bubbles in column 2 close up to it once it pops.
			Bundle oState = BurstView.getThread().saveState(new Bundle());
			emptyBoard(oState);
			addBubble(oState, 0, 0, 1);
			addBubble(oState, 0, 1, 1);
			for (int iY = 0; iY < iMulticolour; iY++)
				addBubble(oState, 2, iY, 7);
			BurstView.getThread().restoreState(oState);
			m_oBoard = startSurface(oGame, WIDTH, HEIGHT);
			AlertDialog oBefore = ShadowAlertDialog.getLatestAlertDialog();

			pop(m_oBoard, HEIGHT, group(cells("colid"), 0));
			assertFalse(oGame.findViewById(R.id.undo).isEnabled());
			assertTrue(ShadowAlertDialog.getLatestAlertDialog() != oBefore);
			stopSurface(m_oBoard);
		}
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
		Set<Integer> oClockGroup = clockGroup();
		for (int i = 0; i < 20 && oClockGroup == null; i++)
		{
			oGame.findViewById(R.id.new_game).performClick();
			oClockGroup = clockGroup();
		}
		assertNotNull("a board with a clock bubble to pop", oClockGroup);
		assertEquals("Time: 5:00", text(oGame, R.id.balls_left));

		m_oBoard = startSurface(oGame, WIDTH, HEIGHT);
		waitFor(() -> !text(oGame, R.id.balls_left).equals("Time: 5:00"), "the clock to tick");
		assertTrue(text(oGame, R.id.balls_left), text(oGame, R.id.balls_left).matches("Time: 4:5\\d"));

		// A clock bubble adds 10 seconds, so the time shown goes back above 5:00.
		pop(m_oBoard, HEIGHT, oClockGroup);
		waitFor(() -> text(oGame, R.id.balls_left).matches("Time: 5:(0[1-9]|[1-5]\\d)"), "time added by the clock bubble");
	}

	@Test
	public void timeTrialEndsOnceWhenTheTimeRunsOut()
	{
		BubbleGame oGame = startGame(3);
		// Half a second left on the board's clock, as restored after the process was stopped.
		setBoardClock(299500);
		m_oBoard = startSurface(oGame, WIDTH, HEIGHT);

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
	public void timeTrialLevelEndedLateKeepsTheTimeLeft()
	{
		BubbleGame oGame = startGame(3);
		// 200 of the 300 seconds spent on level 1 already, as restored after the process was stopped.
		setBoardClock(200000);
		m_oBoard = startSurface(oGame, WIDTH, HEIGHT);

		for (Set<Integer> oGroup = largestGroup(); oGroup.size() > 1; oGroup = largestGroup())
			pop(m_oBoard, HEIGHT, oGroup);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, "the level complete dialog");

		assertEquals("Level Complete", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(ScoreloopManagerSingleton.get().getScores().isEmpty());
		// About 100 s left, and 10 s more for each clock bubble popped.
		assertTrue(text(oGame, R.id.balls_left), text(oGame, R.id.balls_left).matches("Time: [12]:\\d\\d"));
	}

	@Test
	public void dropHolderShiftsWithTheArrowsAndReleasesIntoTheColumns()
	{
		// Level 1 of drop mode: 10 x 12, rows 0-3 dealt and the holder in row 11; 6 drops.
		BubbleGame oGame = startGame(5);
		idle();
		assertEquals("Drops left: 6", text(oGame, R.id.current_level));
		assertEquals("Next drop: 0:30", text(oGame, R.id.balls_left));
		m_oBoard = startSurface(oGame, WIDTH, HEIGHT);

		List<Integer> oHolder = row(11);
		tap(m_oBoard, 20, 10);
		List<Integer> oShifted = new ArrayList<Integer>(oHolder.subList(1, 10));
		oShifted.add(oHolder.get(0));
		assertEquals(oShifted, row(11));
		tap(m_oBoard, WIDTH - 20, 10);
		assertEquals(oHolder, row(11));

		// The middle of the holder: the first tap arms it, the second releases.
		tap(m_oBoard, WIDTH / 2, 10);
		tap(m_oBoard, WIDTH / 2, 10);
		assertEquals(oHolder, row(4));
		assertFalse(row(11).contains(null));
		waitFor(() -> text(oGame, R.id.current_level).equals("Drops left: 5"), "one drop fewer");
	}

	@Test
	public void dropComesByItselfAndTheNextAfterTheDropGap()
	{
		BubbleGame oGame = startGame(5);
		setBoardClock(1500);
		List<Integer> oHolder = row(11);
		m_oBoard = startSurface(oGame, WIDTH, HEIGHT);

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
			addBubble(oState, 0, iY, iY % 3);
		BurstView.getThread().restoreState(oState);
		m_oBoard = startSurface(oGame, WIDTH, HEIGHT);

		tap(m_oBoard, WIDTH / 2, 10);
		tap(m_oBoard, WIDTH / 2, 10);
		idle();
		AlertDialog oDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Game Over", shadowOf(oDialog).getTitle().toString());
		// No level complete bonus for a failed drop.
		assertEquals("You reached level 1 with a score of 0.", shadowOf(oDialog).getMessage().toString());
		assertEquals(0.0, ScoreloopManagerSingleton.get().getScores().get(0).getResult(), 0.0);
	}

	@Test
	public void lastDropThatLeavesNoMoveEndsTheLevel()
	{
		BubbleGame oGame = startGame(5);
		// Five of level 1's six drops done; rows 0-3 and the holder in row 11 hold no two
		// touching bubbles of one colour, nor do they once the holder has dropped onto row 4.
		Bundle oState = BurstView.getThread().saveState(new Bundle());
		oState.putInt("m_iDropsDone", 5);
		emptyBoard(oState);
		for (int iX = 0; iX < 10; iX++)
			for (int iY : new int[] { 0, 1, 2, 3, 11 })
				addBubble(oState, iX, iY, (iX + iY) % 2 + ((iY == 11) ? 2 : 0));
		BurstView.getThread().restoreState(oState);
		m_oBoard = startSurface(oGame, WIDTH, HEIGHT);

		tap(m_oBoard, WIDTH / 2, 10);
		tap(m_oBoard, WIDTH / 2, 10);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, "the level's end");
		assertEquals("Level Complete", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(format(50), text(ShadowAlertDialog.getLatestAlertDialog(), R.id.lives_lost_value));
	}

	@Test
	public void dropPopScoresWithoutTheWaitingHoldersMultipliers()
	{
		BubbleGame oGame = startGame(5);
		// Row 0 holds one pair of one colour; every holder bubble waits in row 11 with a x5.
		Bundle oState = BurstView.getThread().saveState(new Bundle());
		emptyBoard(oState);
		for (int iX = 0; iX < 10; iX++)
		{
			addBubble(oState, iX, 0, (iX < 2) ? 0 : iX % 2 + 1);
			addBubble(oState, iX, 11, 0);
			oState.getIntegerArrayList("overlay").set(2 * iX + 1, 3);
			oState.getIntegerArrayList("selected").set(2 * iX + 1, 3);
		}
		BurstView.getThread().restoreState(oState);
		m_oBoard = startSurface(oGame, WIDTH, HEIGHT);

		tapCell(m_oBoard, HEIGHT, 0);
		tapCell(m_oBoard, HEIGHT, 0);
		// 2 * 2 * 3 colours / 2
		waitFor(() -> !text(oGame, R.id.score).equals("0"), "the pair's score");
		assertEquals("6", text(oGame, R.id.score));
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

	/** Puts the board thread's clock (ms) where a restored game would have it. */
	private static void setBoardClock(double dMillis)
	{
		Bundle oState = BurstView.getThread().saveState(new Bundle());
		oState.putDouble("m_dCurrentTime", dMillis);
		BurstView.getThread().restoreState(oState);
	}

	/** Takes every bubble out of a board state that restoreState will read. */
	private static void emptyBoard(Bundle oState)
	{
		for (String sList : new String[] { "xcoord", "ycoord", "colid", "overlay", "selected" })
			oState.getIntegerArrayList(sList).clear();
	}

	/** Adds a plain bubble to a board state that restoreState will read. */
	private static void addBubble(Bundle oState, int iX, int iY, int iColour)
	{
		oState.getIntegerArrayList("xcoord").add(iX);
		oState.getIntegerArrayList("ycoord").add(iY);
		oState.getIntegerArrayList("colid").add(iColour);
		oState.getIntegerArrayList("overlay").add(0);
		oState.getIntegerArrayList("selected").add(0);
	}

	private BubbleGame startGame(int iGameType)
	{
		Intent oIntent = new Intent(RuntimeEnvironment.getApplication(), BubbleGame.class).putExtra("gametype", iGameType);
		return Robolectric.buildActivity(BubbleGame.class, oIntent).setup().get();
	}

	/** Ends the level as the board thread's "gameover" message does. */
	private void endLevel(BubbleGame oGame, int iBallsLeft, int iBoardScore)
	{
		Bundle oData = new Bundle();
		oData.putInt("balls", iBallsLeft);
		oData.putInt("actual_score", iBoardScore);
		((BurstView) oGame.findViewById(R.id.burstview)).m_BoardListener.BoardEventListener("gameover", oData);
	}

	private List<Integer> row(int iY)
	{
		Map<Integer, Integer> oColours = cells("colid");
		List<Integer> oRow = new ArrayList<Integer>();
		for (int iX = 0; iX < 10; iX++)
			oRow.add(oColours.get(iX * 100 + iY));
		return oRow;
	}

	private Set<Integer> largestGroup()
	{
		Map<Integer, Integer> oColours = cells("colid");
		Set<Integer> oLargest = new HashSet<Integer>();
		for (int iCell : oColours.keySet())
		{
			Set<Integer> oGroup = group(oColours, iCell);
			if (oGroup.size() > oLargest.size())
				oLargest = oGroup;
		}
		return oLargest;
	}

	/** A group of two or more that holds a clock bubble (overlay 7), or null. */
	private Set<Integer> clockGroup()
	{
		Map<Integer, Integer> oColours = cells("colid");
		for (Map.Entry<Integer, Integer> oOverlay : cells("overlay").entrySet())
			if (oOverlay.getValue() == 7 && group(oColours, oOverlay.getKey()).size() > 1)
				return group(oColours, oOverlay.getKey());
		return null;
	}

	private void click(AlertDialog oDialog, int iButton)
	{
		oDialog.getButton(iButton).performClick();
		idle();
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
