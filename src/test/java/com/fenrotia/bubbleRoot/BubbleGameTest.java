/*
 * Robolectric tests that start BubbleGame, give its BurstView a 320 by 400 surface through the
 * harness, and play by tapping cells. After each step they compare the harness's cells("colid")
 * and cells("selected") maps with what the test works out itself. Every test opens its game
 * through start, which first stops the surface of the view left from the last start; the @After
 * hook stops the last one. The @Before hook turns hints off so the board fills without a dialog,
 * and only the hint test clears that setting.
 */
package com.fenrotia.bubbleRoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static com.fenrotia.bubbleRoot.BoardHarness.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The classic game board (BubbleGame with its BurstView thread) played through taps. Cells are
 * keyed x * 100 + y, row 0 at the bottom, as the board thread's saveState lists them.
 */
@RunWith(RobolectricTestRunner.class)
public class BubbleGameTest
{
	/**
	 * Surface size for startSurface; HEIGHT is also passed to every tap and pop, which need it to
	 * place a cell key on the surface.
	 */
	private static final int WIDTH = 320;
	private static final int HEIGHT = 400;

	private ActivityController<BubbleGame> m_oController;
	private BurstView m_oView;

	@Before
	public void hideHints()
	{
		// Without this the hint dialog would keep the board empty at 0 cells, which the hint test
		// shows.
		defaults().edit().putBoolean("hints_disabled", true).commit();
	}

	@After
	public void stopBoard()
	{
		stopSurface(m_oView);
	}

	@Test
	public void boardIsFilledAtTheFallbackOrTheSavedClassicSize()
	{
		start(new Intent(RuntimeEnvironment.getApplication(), BubbleGame.class));
		// With no gametype extra and nothing saved, the board is 12 columns by 14 rows in 4
		// colours, 168 bubbles.
		assertFull(12, 14, 4);

		// The second start passes gametype 0, so the saved 3 colours and 8 by 10 size are
		// expected.
		app().getEditor().putInt("classic_num_colors", 3).putInt("classic_grid_x", 8).putInt("classic_grid_y", 10).commit();
		start(classicIntent());
		assertFull(8, 10, 3);
	}

	@Test
	public void tapsSelectThenPopAGroupThatFallsAndClosesColumns()
	{
		// A small board lets 40 moves be enough to empty a column; the last column is x = 7, so
		// its bottom cell is key 700.
		app().getEditor().putInt("classic_num_colors", 3).putInt("classic_grid_x", 8).putInt("classic_grid_y", 10).commit();
		BubbleGame oGame = start(classicIntent());
		int iScore = 0;
		for (int iMove = 0; iMove < 40; iMove++)
		{
			Map<Integer, Integer> oBefore = cells("colid");
			// the group taking the largest share of one column, so that a column empties soon
			Set<Integer> oGroup = null;
			// aHeight counts bubbles per column, taking x as key / 100; dBest is the largest share
			// of one column's height that any group has reached so far.
			double dBest = 0;
			int[] aHeight = new int[20];
			for (int iCell : oBefore.keySet())
				aHeight[iCell / 100]++;
			// Shares are counted cell by cell, so a group holding 3 of a column's 4 bubbles
			// reaches 0.75 and beats an earlier 0.5; because the test is strict, ties keep the
			// group found first.
			for (Set<Integer> oCandidate : groups(oBefore))
			{
				int[] aTaken = new int[20];
				for (int iCell : oCandidate)
					if (++aTaken[iCell / 100] / (double) aHeight[iCell / 100] > dBest)
					{
						dBest = aTaken[iCell / 100] / (double) aHeight[iCell / 100];
						oGroup = oCandidate;
					}
			}
			assertNotNull("no group left to pop", oGroup);
			int iCell = oGroup.iterator().next();
			// Integer arithmetic: a group of 5 gives 5 * 5 * 3 / 2 = 75 / 2 = 37 points.
			int iGroupScore = oGroup.size() * oGroup.size() * 3 / 2;

			// The first tap only selects: every group cell must be marked 1, calculateScore must
			// already give the group's points, and the shown total must not change yet.
			tapCell(m_oView, HEIGHT, iCell);
			Set<Integer> oSelected = new HashSet<>();
			for (Map.Entry<Integer, Integer> oEntry : cells("selected").entrySet())
				if (oEntry.getValue() == 1)
					oSelected.add(oEntry.getKey());
			assertEquals(oGroup, oSelected);
			assertEquals(iGroupScore, BurstView.getThread().calculateScore());
			assertEquals(NumberFormat.getInstance().format(iScore), scoreText(oGame));

			int iLeft = oBefore.size() - oGroup.size();
			// The second tap on the same cell confirms, and the test waits until the count drops
			// by the group size before comparing.
			tapCell(m_oView, HEIGHT, iCell);
			waitFor(() -> cells("colid").size() == iLeft, "the group to pop");
			Map<Integer, Integer> oAfter = cells("colid");
			iScore += iGroupScore;
			assertEquals(fallen(oBefore, oGroup), oAfter);
			assertEquals(NumberFormat.getInstance().format(iScore), scoreText(oGame));
			// Bubbles fall to row 0 and empty columns close to the left, so key 700 is missing
			// only once fewer than 8 columns hold bubbles.
			if (!oAfter.containsKey(700))
				return;
		}
		fail("no column emptied in 40 moves");
	}

	@Test
	public void undoGivesBackTheBoardAndScore()
	{
		BubbleGame oGame = start(new Intent(RuntimeEnvironment.getApplication(), BubbleGame.class));
		// oBoard and sScore hold the state after one pop; undo should take back only the second
		// pop, and then it is disabled.
		popAGroup();
		Map<Integer, Integer> oBoard = cells("colid");
		String sScore = scoreText(oGame);
		popAGroup();
		assertTrue(oGame.findViewById(R.id.undo).isEnabled());

		oGame.findViewById(R.id.undo).performClick();
		idle();
		assertEquals(oBoard, cells("colid"));
		assertEquals(sScore, scoreText(oGame));
		assertFalse(oGame.findViewById(R.id.undo).isEnabled());

		// undo while a confirmed group fades: the board thread can't step while the holder is held
		popAGroup();
		// While the holder is held the fade cannot finish, so the select, the confirm and the undo
		// all land mid-pop; the board must still come back to oBoard, and a later tap must select
		// normally.
		synchronized (m_oView.getHolder())
		{
			int iCell = groups(cells("colid")).get(0).iterator().next();
			tapCell(m_oView, HEIGHT, iCell);
			tapCell(m_oView, HEIGHT, iCell);
			oGame.findViewById(R.id.undo).performClick();
			idle();
		}
		assertEquals(oBoard, cells("colid"));
		int iCell = groups(cells("colid")).get(0).iterator().next();
		tapCell(m_oView, HEIGHT, iCell);
		assertEquals(1, (int) cells("selected").get(iCell));
	}

	@Test
	public void newGameAsksFirstOnlyWhenAScoreIsAtStake()
	{
		// A fresh board has nothing at stake, so New Game deals a new board at once and shows no
		// dialog.
		BubbleGame oGame = start(new Intent(RuntimeEnvironment.getApplication(), BubbleGame.class));
		Map<Integer, Integer> oBoard = cells("colid");
		oGame.findViewById(R.id.new_game).performClick();
		idle();
		assertNull(ShadowDialog.getLatestDialog());
		assertNotEquals(oBoard, cells("colid"));

		// After a pop the score is non-zero, so New Game must ask first and leave the board alone;
		// only the positive button resets the score to "0" and deals 168 new cells.
		popAGroup();
		oBoard = cells("colid");
		oGame.findViewById(R.id.new_game).performClick();
		idle();
		AlertDialog oSure = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no confirmation asked", oSure);
		assertTrue(oSure.isShowing());
		assertEquals(oGame.getString(R.string.new_game_confirm), shadowOf(oSure).getMessage().toString());
		assertEquals(oBoard, cells("colid"));

		oSure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("0", scoreText(oGame));
		assertEquals(168, cells("colid").size());
		assertNotEquals(oBoard, cells("colid"));
	}

	@Test
	public void hintShowsOnAFreshGameAndHoldsThePlayUntilClosed()
	{
		// Clearing the default preferences undoes the @Before hook, so the hint appears.
		defaults().edit().clear().commit();
		start(new Intent(RuntimeEnvironment.getApplication(), BubbleGame.class));
		Dialog oHint = ShadowDialog.getLatestDialog();
		assertTrue(oHint instanceof HintDialog && oHint.isShowing());
		assertTrue(((TextView) oHint.findViewById(R.id.text_hint_text)).getText().length() > 0);
		assertNotNull(((ImageView) oHint.findViewById(R.id.image_hint)).getDrawable());
		assertEquals(0, cells("colid").size());

		((CheckBox) oHint.findViewById(R.id.check_hide_hints)).setChecked(true);
		// Closing with the box ticked must save hints_disabled and let the board fill.
		oHint.findViewById(R.id.button_close).performClick();
		idle();
		assertFalse(oHint.isShowing());
		assertTrue(defaults().getBoolean("hints_disabled", false));
		assertEquals(168, cells("colid").size());

		start(new Intent(RuntimeEnvironment.getApplication(), BubbleGame.class));
		// The next start must not open another dialog, so the latest one is still the closed hint.
		assertSame(oHint, ShadowDialog.getLatestDialog());
		assertEquals(168, cells("colid").size());
	}

	@Test
	public void soundToggleFlipsThePreferenceAndRelabelsItsItem()
	{
		BubbleGame oGame = start(new Intent(RuntimeEnvironment.getApplication(), BubbleGame.class));
		// The menu is created and prepared by hand; with sound on by default, the item offers
		// sound_off.
		Menu oMenu = new RoboMenu(oGame);
		oGame.onCreateOptionsMenu(oMenu);
		oGame.onPrepareOptionsMenu(oMenu);
		MenuItem oItem = oMenu.findItem(R.id.sound_toggle);
		assertEquals(oGame.getString(R.string.sound_off), oItem.getTitle().toString());

		// Each pick flips audio_enabled and swaps the item: sound off shows sound_on with
		// ic_volume, sound on shows sound_off with ic_volume_off.
		assertTrue(oGame.onOptionsItemSelected(oItem));
		assertFalse(defaults().getBoolean("audio_enabled", true));
		assertEquals(oGame.getString(R.string.sound_on), oItem.getTitle().toString());
		assertEquals(R.drawable.ic_volume, shadowOf(oItem.getIcon()).getCreatedFromResId());

		oGame.onOptionsItemSelected(oItem);
		assertTrue(defaults().getBoolean("audio_enabled", false));
		assertEquals(oGame.getString(R.string.sound_off), oItem.getTitle().toString());
		assertEquals(R.drawable.ic_volume_off, shadowOf(oItem.getIcon()).getCreatedFromResId());
	}

	@Test
	public void boardAndScoreSurviveARecreate()
	{
		// a standard arcade game, whose type must come back with the board
		start(new Intent(RuntimeEnvironment.getApplication(), BubbleGame.class).putExtra("gametype", 1));
		// The pop makes the score non-zero, so an equal score after recreate shows it was restored
		// rather than reset.
		popAGroup();
		Map<Integer, Integer> oBoard = cells("colid");
		String sScore = scoreText(m_oController.get());
		assertNotEquals("0", sScore);

		// the system takes the surface away with the old window
		stopSurface(m_oView);
		m_oView = null;
		m_oController.recreate();
		// The recreated activity needs a new surface before the board, the score and the arcade
		// info for gametype 1 can be checked.
		m_oView = startSurface(m_oController.get(), WIDTH, HEIGHT);
		assertEquals(oBoard, cells("colid"));
		assertEquals(sScore, scoreText(m_oController.get()));
		assertTrue(m_oController.get().findViewById(R.id.arcade_info_layout).isShown());
	}

	private BubbleGame start(Intent oIntent)
	{
		// the board left behind loses its surface, as it does when another game covers it
		stopSurface(m_oView);
		m_oController = Robolectric.buildActivity(BubbleGame.class, oIntent).setup();
		m_oView = startSurface(m_oController.get(), WIDTH, HEIGHT);
		return m_oController.get();
	}

	private static Intent classicIntent()
	{
		return new Intent(RuntimeEnvironment.getApplication(), BubbleGame.class).putExtra("gametype", 0);
	}

	/**
	 * The board must have exactly iWidth * iHeight cells covering every key, and use every colour
	 * id from 0 to iColours - 1.
	 */
	private void assertFull(int iWidth, int iHeight, int iColours)
	{
		Map<Integer, Integer> oBoard = cells("colid");
		Set<Integer> oColours = new HashSet<>(oBoard.values());
		assertEquals(iWidth * iHeight, oBoard.size());
		for (int x = 0; x < iWidth; x++)
			for (int y = 0; y < iHeight; y++)
				assertTrue(oBoard.containsKey(x * 100 + y));
		assertEquals(iColours, oColours.size());
		for (int iColour : oColours)
			assertTrue(iColour >= 0 && iColour < iColours);
	}

	private void popAGroup()
	{
		pop(m_oView, HEIGHT, groups(cells("colid")).get(0));
	}

	/** The board once a group is gone: bubbles fall, then empty columns close to the left. */
	private static Map<Integer, Integer> fallen(Map<Integer, Integer> oBoard, Set<Integer> oGroup)
	{
		Map<Integer, Integer> oResult = new HashMap<>();
		// iColumn moves on only after a column keeps at least one bubble, so empty columns close
		// up. For example, if column 1 empties, column 2's bubbles move to keys 100, 101 and so
		// on.
		int iColumn = 0;
		for (int x = 0; x < 20; x++)
		{
			int iRow = 0;
			// Survivors are written to rows 0, 1, 2 in bottom-up order, so the cells above a
			// popped bubble drop down; 20 bounds both x and y.
			for (int y = 0; y < 20; y++)
				if (oBoard.containsKey(x * 100 + y) && !oGroup.contains(x * 100 + y))
					oResult.put(iColumn * 100 + iRow++, oBoard.get(x * 100 + y));
			if (iRow > 0)
				iColumn++;
		}
		return oResult;
	}

	private static String scoreText(BubbleGame oGame)
	{
		return ((TextView) oGame.findViewById(R.id.score)).getText().toString();
	}

	private static BubbleBurstApplication app()
	{
		return (BubbleBurstApplication) RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences defaults()
	{
		return app().getDefaultPreferences();
	}

}
