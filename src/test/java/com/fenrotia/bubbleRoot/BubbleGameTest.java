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
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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

import static org.robolectric.Shadows.shadowOf;

/**
 * The classic game board (BubbleGame with its BurstView thread) played through taps. Cells are
 * keyed x * 100 + y, row 0 at the bottom, as the board thread's saveState lists them.
 */
@RunWith(RobolectricTestRunner.class)
public class BubbleGameTest
{
	private static final int WIDTH = 320;
	private static final int HEIGHT = 400;

	private ActivityController<BubbleGame> m_oController;
	private BurstView m_oView;

	@Before
	public void hideHints()
	{
		defaults().edit().putBoolean("hints_disabled", true).commit();
	}

	@After
	public void stopBoard()
	{
		if (m_oView != null)
			m_oView.surfaceDestroyed(m_oView.getHolder());
	}

	@Test
	public void boardIsFilledAtTheFallbackOrTheSavedClassicSize()
	{
		start(new Intent(RuntimeEnvironment.getApplication(), BubbleGame.class));
		assertFull(12, 14, 4);

		app().getEditor().putInt("classic_num_colors", 3).putInt("classic_grid_x", 8).putInt("classic_grid_y", 10).commit();
		start(classicIntent());
		assertFull(8, 10, 3);
	}

	@Test
	public void tapsSelectThenPopAGroupThatFallsAndClosesColumns() throws Exception
	{
		app().getEditor().putInt("classic_num_colors", 3).putInt("classic_grid_x", 8).putInt("classic_grid_y", 10).commit();
		BubbleGame oGame = start(classicIntent());
		int iScore = 0;
		for (int iMove = 0; iMove < 40; iMove++)
		{
			Map<Integer, Integer> oBefore = cells("colid");
			// the group taking the largest share of one column, so that a column empties soon
			Set<Integer> oGroup = null;
			double dBest = 0;
			int[] aHeight = new int[20];
			for (int iCell : oBefore.keySet())
				aHeight[iCell / 100]++;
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
			int iGroupScore = oGroup.size() * oGroup.size() * 3 / 2;

			tap(iCell);
			Set<Integer> oSelected = new HashSet<>();
			for (Map.Entry<Integer, Integer> oEntry : cells("selected").entrySet())
				if (oEntry.getValue() == 1)
					oSelected.add(oEntry.getKey());
			assertEquals(oGroup, oSelected);
			assertEquals(iGroupScore, BurstView.getThread().calculateScore());
			assertEquals(NumberFormat.getInstance().format(iScore), scoreText(oGame));

			tap(iCell);
			Map<Integer, Integer> oAfter = waitForBoard(oBefore.size() - oGroup.size());
			iScore += iGroupScore;
			assertEquals(fallen(oBefore, oGroup), oAfter);
			assertEquals(NumberFormat.getInstance().format(iScore), scoreText(oGame));
			if (!oAfter.containsKey(700))
				return;
		}
		fail("no column emptied in 40 moves");
	}

	@Test
	public void undoGivesBackTheBoardAndScore() throws Exception
	{
		BubbleGame oGame = start(new Intent(RuntimeEnvironment.getApplication(), BubbleGame.class));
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
	}

	@Test
	public void newGameAsksFirstOnlyWhenAScoreIsAtStake() throws Exception
	{
		BubbleGame oGame = start(new Intent(RuntimeEnvironment.getApplication(), BubbleGame.class));
		Map<Integer, Integer> oBoard = cells("colid");
		oGame.findViewById(R.id.new_game).performClick();
		idle();
		assertNull(ShadowDialog.getLatestDialog());
		assertNotEquals(oBoard, cells("colid"));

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
		defaults().edit().clear().commit();
		start(new Intent(RuntimeEnvironment.getApplication(), BubbleGame.class));
		Dialog oHint = ShadowDialog.getLatestDialog();
		assertTrue(oHint instanceof HintDialog && oHint.isShowing());
		assertTrue(((TextView) oHint.findViewById(R.id.text_hint_text)).getText().length() > 0);
		assertNotNull(((ImageView) oHint.findViewById(R.id.image_hint)).getDrawable());
		assertEquals(0, cells("colid").size());

		((CheckBox) oHint.findViewById(R.id.check_hide_hints)).setChecked(true);
		oHint.findViewById(R.id.button_close).performClick();
		idle();
		assertFalse(oHint.isShowing());
		assertTrue(defaults().getBoolean("hints_disabled", false));
		assertEquals(168, cells("colid").size());

		start(new Intent(RuntimeEnvironment.getApplication(), BubbleGame.class));
		assertSame(oHint, ShadowDialog.getLatestDialog());
		assertEquals(168, cells("colid").size());
	}

	@Test
	public void soundToggleFlipsThePreferenceAndRelabelsItsItem()
	{
		BubbleGame oGame = start(new Intent(RuntimeEnvironment.getApplication(), BubbleGame.class));
		Menu oMenu = new RoboMenu(oGame);
		oGame.onCreateOptionsMenu(oMenu);
		oGame.onPrepareOptionsMenu(oMenu);
		MenuItem oItem = oMenu.findItem(R.id.sound_toggle);
		assertEquals(oGame.getString(R.string.sound_off), oItem.getTitle().toString());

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
	public void boardAndScoreSurviveARecreate() throws Exception
	{
		// a standard arcade game, whose type must come back with the board
		start(new Intent(RuntimeEnvironment.getApplication(), BubbleGame.class).putExtra("gametype", 1));
		popAGroup();
		Map<Integer, Integer> oBoard = cells("colid");
		String sScore = scoreText(m_oController.get());
		assertNotEquals("0", sScore);

		// the system takes the surface away with the old window
		m_oView.surfaceDestroyed(m_oView.getHolder());
		m_oView = null;
		m_oController.recreate();
		startSurface(m_oController.get());
		assertEquals(oBoard, cells("colid"));
		assertEquals(sScore, scoreText(m_oController.get()));
		assertTrue(m_oController.get().findViewById(R.id.arcade_info_layout).isShown());
	}

	private BubbleGame start(Intent oIntent)
	{
		// the board left behind loses its surface, as it does when another game covers it
		if (m_oView != null)
			m_oView.surfaceDestroyed(m_oView.getHolder());
		m_oController = Robolectric.buildActivity(BubbleGame.class, oIntent).setup();
		startSurface(m_oController.get());
		return m_oController.get();
	}

	private void startSurface(BubbleGame oGame)
	{
		m_oView = (BurstView) oGame.findViewById(R.id.burstview);
		SurfaceHolder oHolder = m_oView.getHolder();
		for (SurfaceHolder.Callback oCallback : shadowOf(m_oView).getFakeSurfaceHolder().getCallbacks())
		{
			oCallback.surfaceCreated(oHolder);
			oCallback.surfaceChanged(oHolder, 0, WIDTH, HEIGHT);
		}
		idle();
	}

	private static Intent classicIntent()
	{
		return new Intent(RuntimeEnvironment.getApplication(), BubbleGame.class).putExtra("gametype", 0);
	}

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

	/** The board thread's saved list sKey ("colid", "selected") by cell. */
	private static Map<Integer, Integer> cells(String sKey)
	{
		Bundle oState = BurstView.getThread().saveState(new Bundle());
		ArrayList<Integer> aX = oState.getIntegerArrayList("xcoord");
		ArrayList<Integer> aY = oState.getIntegerArrayList("ycoord");
		ArrayList<Integer> aValue = oState.getIntegerArrayList(sKey);
		Map<Integer, Integer> oCells = new HashMap<>();
		for (int i = 0; i < aValue.size(); i++)
			oCells.put(aX.get(i) * 100 + aY.get(i), aValue.get(i));
		return oCells;
	}

	/** Touches the centre of a cell, placed as BurstView places it. */
	private void tap(int iCell)
	{
		Bundle oState = BurstView.getThread().saveState(new Bundle());
		int iRadius = oState.getInt("m_ballRadius");
		float fX = (float) (oState.getDouble("m_GridXOffset") + iRadius * (iCell / 100 + 0.5));
		float fY = HEIGHT - iRadius * (iCell % 100 + 0.5f);
		m_oView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fX, fY, 0));
		m_oView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, fX, fY, 0));
		idle();
	}

	private void popAGroup() throws InterruptedException
	{
		Map<Integer, Integer> oBoard = cells("colid");
		Set<Integer> oGroup = groups(oBoard).get(0);
		tap(oGroup.iterator().next());
		tap(oGroup.iterator().next());
		waitForBoard(oBoard.size() - oGroup.size());
	}

	private static Map<Integer, Integer> waitForBoard(int iBubbles) throws InterruptedException
	{
		for (int i = 0; i < 500; i++)
		{
			Map<Integer, Integer> oBoard = cells("colid");
			idle();
			if (oBoard.size() == iBubbles)
				return oBoard;
			Thread.sleep(10);
		}
		fail("the board thread did not pop the group within 5 s");
		return null;
	}

	/** Groups of two or more touching bubbles of one colour. */
	private static List<Set<Integer>> groups(Map<Integer, Integer> oBoard)
	{
		List<Set<Integer>> oGroups = new ArrayList<>();
		Set<Integer> oSeen = new HashSet<>();
		for (int iCell : oBoard.keySet())
		{
			Set<Integer> oGroup = new HashSet<>();
			fill(oBoard, iCell, oBoard.get(iCell), oGroup);
			if (oSeen.addAll(oGroup) && oGroup.size() > 1)
				oGroups.add(oGroup);
		}
		return oGroups;
	}

	private static void fill(Map<Integer, Integer> oBoard, int iCell, int iColour, Set<Integer> oGroup)
	{
		if (!Integer.valueOf(iColour).equals(oBoard.get(iCell)) || !oGroup.add(iCell))
			return;
		fill(oBoard, iCell - 100, iColour, oGroup);
		fill(oBoard, iCell + 100, iColour, oGroup);
		fill(oBoard, iCell - 1, iColour, oGroup);
		fill(oBoard, iCell + 1, iColour, oGroup);
	}

	/** The board once a group is gone: bubbles fall, then empty columns close to the left. */
	private static Map<Integer, Integer> fallen(Map<Integer, Integer> oBoard, Set<Integer> oGroup)
	{
		Map<Integer, Integer> oResult = new HashMap<>();
		int iColumn = 0;
		for (int x = 0; x < 20; x++)
		{
			int iRow = 0;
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

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
