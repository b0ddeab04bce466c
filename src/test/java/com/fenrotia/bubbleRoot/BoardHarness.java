package com.fenrotia.bubbleRoot;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Drives a game board in tests as the system and a player would: the board's surface is created
 * through Robolectric's fake holder, which starts BurstView's thread, and taps go to the cells that
 * the thread reports in its saved state. Cells are keyed x * 100 + y, row 0 at the bottom.
 */
final class BoardHarness
{
	private BoardHarness()
	{
	}

	/** Creates and sizes the board's surface, which starts its thread. */
	static BurstView startSurface(Activity oGame, int iWidth, int iHeight)
	{
		BurstView oView = (BurstView) oGame.findViewById(R.id.burstview);
		ShadowSurfaceView.FakeSurfaceHolder oHolder = shadowOf(oView).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback oCallback : oHolder.getCallbacks())
		{
			oCallback.surfaceCreated(oHolder);
			oCallback.surfaceChanged(oHolder, PixelFormat.RGBA_8888, iWidth, iHeight);
		}
		idle();
		return oView;
	}

	/** Takes the surface away, as the system does with the window; the board thread stops. */
	static void stopSurface(BurstView oView)
	{
		if (oView != null)
			oView.surfaceDestroyed(oView.getHolder());
	}

	/** One saved list of the board thread ("colid", "overlay", "selected"), by cell. */
	static Map<Integer, Integer> cells(String sList)
	{
		Bundle oState = BurstView.getThread().saveState(new Bundle());
		ArrayList<Integer> aX = oState.getIntegerArrayList("xcoord");
		ArrayList<Integer> aY = oState.getIntegerArrayList("ycoord");
		ArrayList<Integer> aValue = oState.getIntegerArrayList(sList);
		Map<Integer, Integer> oCells = new HashMap<Integer, Integer>();
		for (int i = 0; i < aValue.size(); i++)
			oCells.put(aX.get(i) * 100 + aY.get(i), aValue.get(i));
		return oCells;
	}

	/** The cells joined to iCell in its colour, iCell first. */
	static Set<Integer> group(Map<Integer, Integer> oColours, int iCell)
	{
		List<Integer> oGroup = new ArrayList<Integer>();
		oGroup.add(iCell);
		for (int i = 0; i < oGroup.size(); i++)
			for (int iNext : new int[] { oGroup.get(i) - 100, oGroup.get(i) + 100, oGroup.get(i) - 1, oGroup.get(i) + 1 })
				if (oColours.get(iCell).equals(oColours.get(iNext)) && !oGroup.contains(iNext))
					oGroup.add(iNext);
		return new LinkedHashSet<Integer>(oGroup);
	}

	/** Groups of two or more touching bubbles of one colour. */
	static List<Set<Integer>> groups(Map<Integer, Integer> oColours)
	{
		List<Set<Integer>> oGroups = new ArrayList<Set<Integer>>();
		Set<Integer> oSeen = new LinkedHashSet<Integer>();
		for (int iCell : oColours.keySet())
		{
			Set<Integer> oGroup = group(oColours, iCell);
			if (oSeen.addAll(oGroup) && oGroup.size() > 1)
				oGroups.add(oGroup);
		}
		return oGroups;
	}

	/** Touches a point of the board. */
	static void tap(BurstView oView, float fX, float fY)
	{
		oView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fX, fY, 0));
		oView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, fX, fY, 0));
		idle();
	}

	/** Touches the centre of a cell, placed as BurstView places it on a surface iHeight high. */
	static void tapCell(BurstView oView, int iHeight, int iCell)
	{
		Bundle oState = BurstView.getThread().saveState(new Bundle());
		int iSize = oState.getInt("m_ballRadius");
		float fX = (float) (oState.getDouble("m_GridXOffset") + iSize * (iCell / 100 + 0.5));
		float fY = iHeight - iSize * (iCell % 100 + 0.5f);
		tap(oView, fX, fY);
	}

	/** Taps the group to select it, again to pop it, and waits until the board thread removed it. */
	static Map<Integer, Integer> pop(BurstView oView, int iHeight, Set<Integer> oGroup)
	{
		int iCount = cells("colid").size();
		int iCell = oGroup.iterator().next();
		tapCell(oView, iHeight, iCell);
		tapCell(oView, iHeight, iCell);
		waitFor(() -> cells("colid").size() == iCount - oGroup.size(), "the group to pop");
		return cells("colid");
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, then once more; the board thread runs on real time. */
	static void waitFor(BooleanSupplier oCondition, String sWhat)
	{
		for (long lEnd = System.currentTimeMillis() + 5000; System.currentTimeMillis() < lEnd; )
		{
			idle();
			if (oCondition.getAsBoolean())
			{
				// what the board thread posted with the change that was awaited
				idle();
				return;
			}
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
}
