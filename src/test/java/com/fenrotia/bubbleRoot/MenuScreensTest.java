/*
 * Robolectric tests that build each menu activity, click its buttons and check the intent it
 * started, without running the started screen. Games and menus are expected to be opened for a
 * result with request code 4574. Quitting travels back up as result code 34634, and each screen
 * that receives it must set the same result and finish. Choices are written to the application's
 * editor, settings and default preference stores, and the tests read them back from there
 * directly.
 */
package com.fenrotia.bubbleRoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The main menu, arcade menu, classic options, preferences and help screens, driven through their
 * buttons; the games they start are checked by their intents only.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest
{
	/**
	 * The application from the manifest, which gives the tests its preference stores.
	 */
	private static BubbleBurstApplication app()
	{
		return (BubbleBurstApplication) RuntimeEnvironment.getApplication();
	}

	// clicks a button and returns what the screen started for a result
	private static IntentForResult click(Activity oActivity, int iButtonId)
	{
		oActivity.findViewById(iButtonId).performClick();
		// Idling the main looper lets posted click work run before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(oActivity).getNextStartedActivityForResult();
	}

	@Test
	public void continueShowsOnlyForASavedGameAndRestoresIt()
	{
		// The controller is kept so the menu can be paused and resumed; with no saved game the
		// continue button is hidden.
		ActivityController<CompleteBubbleBurster> oController = Robolectric.buildActivity(CompleteBubbleBurster.class).setup();
		CompleteBubbleBurster oMenu = oController.get();
		assertFalse(oMenu.findViewById(R.id.gamemenu_continue_game).isShown());

		// a game saves while the menu is hidden; the menu checks again when it comes back
		oController.pause();
		// savelevel_type 3 is written while the menu is paused; after resume it must show the
		// button, and on click it becomes the gametype extra together with restore set to true.
		app().getEditor().putInt("savelevel_type", 3).commit();
		oController.resume();
		assertTrue(oMenu.findViewById(R.id.gamemenu_continue_game).isShown());

		IntentForResult oStarted = click(oMenu, R.id.gamemenu_continue_game);
		assertEquals(BubbleGame.class.getName(), oStarted.intent.getComponent().getClassName());
		assertEquals(4574, oStarted.requestCode);
		assertTrue(oStarted.intent.getBooleanExtra("restore", false));
		assertEquals(3, oStarted.intent.getIntExtra("gametype", -1));
	}

	@Test
	public void mainMenuButtonsStartTheirScreens()
	{
		CompleteBubbleBurster oMenu = Robolectric.buildActivity(CompleteBubbleBurster.class).setup().get();
		// Each button must start its screen with no extras at all, so the quick game gets
		// BubbleGame's default type.
		Object[][] oTable = {
				{ R.id.gamemenu_quick_game, BubbleGame.class },
				{ R.id.gamemenu_arcade_menu, ArcadeMenu.class },
				{ R.id.gamemenu_classic_game, ClassicOptions.class },
				{ R.id.gamemenu_scores, ScoreMenu.class } };
		for (Object[] oRow : oTable)
		{
			IntentForResult oStarted = click(oMenu, (Integer) oRow[0]);
			assertEquals(((Class<?>) oRow[1]).getName(), oStarted.intent.getComponent().getClassName());
			assertEquals(4574, oStarted.requestCode);
			assertNull(oStarted.intent.getExtras());
		}

		// Preferences is opened from the options menu with a plain start, not one waiting for a
		// result.
		shadowOf(oMenu).clickMenuItem(R.id.preferences);
		assertEquals(Preferences.class.getName(), shadowOf(oMenu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void quitClosesTheWholeChain()
	{
		CompleteBubbleBurster oMenu = Robolectric.buildActivity(CompleteBubbleBurster.class).setup().get();
		IntentForResult oToArcade = click(oMenu, R.id.gamemenu_arcade_menu);
		// The arcade menu is built from the intent the main menu produced, which gives the test
		// both screens of the chain.
		ArcadeMenu oArcade = Robolectric.buildActivity(ArcadeMenu.class, oToArcade.intent).setup().get();

		// back from a game without quitting keeps the menus open
		IntentForResult oToGame = click(oArcade, R.id.button_arcade_standard);
		// RESULT_CANCELED, as after going back, leaves the arcade open; 34634 makes it finish with
		// 34634, and the main menu then does the same when it receives that code.
		shadowOf(oArcade).receiveResult(oToGame.intent, Activity.RESULT_CANCELED, null);
		assertFalse(oArcade.isFinishing());

		shadowOf(oArcade).receiveResult(oToGame.intent, 34634, null);
		assertTrue(oArcade.isFinishing());
		assertEquals(34634, shadowOf(oArcade).getResultCode());

		shadowOf(oMenu).receiveResult(oToArcade.intent, Activity.RESULT_CANCELED, null);
		assertFalse(oMenu.isFinishing());
		shadowOf(oMenu).receiveResult(oToArcade.intent, 34634, null);
		assertTrue(oMenu.isFinishing());
		assertEquals(34634, shadowOf(oMenu).getResultCode());

		// the main menu's own quit button
		CompleteBubbleBurster oSecond = Robolectric.buildActivity(CompleteBubbleBurster.class).setup().get();
		// The main menu's own quit finishes it with 34634 straight away.
		oSecond.findViewById(R.id.gamemenu_quit_game).performClick();
		assertTrue(oSecond.isFinishing());
		assertEquals(34634, shadowOf(oSecond).getResultCode());
	}

	@Test
	public void arcadeButtonsStartTheirGameTypes()
	{
		ArcadeMenu oArcade = Robolectric.buildActivity(ArcadeMenu.class).setup().get();
		// Button to gametype: standard 1, stamina 2, stamina challenge 4, time trial 3, drop
		// bubble 5; the table order is not the numeric order.
		int[][] iTable = {
				{ R.id.button_arcade_standard, 1 },
				{ R.id.button_arcade_stamina, 2 },
				{ R.id.button_arcade_stamina_challenge, 4 },
				{ R.id.button_arcade_time_trial, 3 },
				{ R.id.button_arcade_drop_bubble, 5 } };
		for (int[] iRow : iTable)
		{
			IntentForResult oStarted = click(oArcade, iRow[0]);
			assertEquals(BubbleGame.class.getName(), oStarted.intent.getComponent().getClassName());
			assertEquals(4574, oStarted.requestCode);
			assertEquals(iRow[1], oStarted.intent.getIntExtra("gametype", -1));
		}
	}

	@Test
	public void classicOptionsSaveTheChoiceAndStartAClassicGame()
	{
		CompleteBubbleBurster oMenu = Robolectric.buildActivity(CompleteBubbleBurster.class).setup().get();
		Intent oToOptions = click(oMenu, R.id.gamemenu_classic_game).intent;
		ClassicOptions oOptions = Robolectric.buildActivity(ClassicOptions.class, oToOptions).setup().get();
		// Defaults: four colours and spinner entry 1.
		assertEquals(R.id.radio_four_color, ((RadioGroup) oOptions.findViewById(R.id.radiogroup_colors)).getCheckedRadioButtonId());
		assertEquals(1, ((Spinner) oOptions.findViewById(R.id.spinner_grid_size)).getSelectedItemPosition());

		// Three colours with spinner entry 2 must save 3 colours and a 16 by 18 grid, then start
		// BubbleGame with gametype 0.
		oOptions.findViewById(R.id.radio_three_color).performClick();
		((Spinner) oOptions.findViewById(R.id.spinner_grid_size)).setSelection(2);
		IntentForResult oStarted = click(oOptions, R.id.button_start_game);

		SharedPreferences oSettings = app().getSettings();
		assertEquals(3, oSettings.getInt("classic_num_colors", 0));
		assertEquals(16, oSettings.getInt("classic_grid_x", 0));
		assertEquals(18, oSettings.getInt("classic_grid_y", 0));
		assertEquals(BubbleGame.class.getName(), oStarted.intent.getComponent().getClassName());
		assertEquals(4574, oStarted.requestCode);
		assertEquals(0, oStarted.intent.getIntExtra("gametype", -1));

		// A second options screen must open on the saved choice, not on the defaults.
		ClassicOptions oReopened = Robolectric.buildActivity(ClassicOptions.class, oToOptions).setup().get();
		assertEquals(R.id.radio_three_color, ((RadioGroup) oReopened.findViewById(R.id.radiogroup_colors)).getCheckedRadioButtonId());
		assertEquals(2, ((Spinner) oReopened.findViewById(R.id.spinner_grid_size)).getSelectedItemPosition());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void preferenceCheckBoxesWriteTheDefaultPreferences()
	{
		Preferences oScreen = Robolectric.buildActivity(Preferences.class).setup().get();
		CheckBoxPreference oAudio = (CheckBoxPreference) oScreen.findPreference("audio_enabled");
		CheckBoxPreference oHints = (CheckBoxPreference) oScreen.findPreference("hints_disabled");
		// Sound starts on and hints start shown, so each click below turns one of them over.
		assertTrue(oAudio.isChecked());
		assertFalse(oHints.isChecked());

		// click the two rows of the list as a player would
		ListView oList = oScreen.getListView();
		ListAdapter oAdapter = oList.getAdapter();
		// Rows are found by matching adapter items to the two preferences, so their order in the
		// list does not matter.
		for (int i = 0; i < oAdapter.getCount(); i++)
		{
			if (oAdapter.getItem(i) == oAudio || oAdapter.getItem(i) == oHints)
				oList.performItemClick(null, i, oAdapter.getItemId(i));
		}

		SharedPreferences oPrefs = app().getDefaultPreferences();
		assertFalse(oPrefs.getBoolean("audio_enabled", true));
		assertTrue(oPrefs.getBoolean("hints_disabled", false));
	}

	@Test
	public void helpFlipsThroughFourPagesAndWraps()
	{
		// The four help pages start at 0; next wraps from 3 back to 0, and previous goes from 0 to
		// 3, then 2.
		HelpView oHelp = Robolectric.buildActivity(HelpView.class).setup().get();
		ViewFlipper oFlipper = (ViewFlipper) oHelp.findViewById(R.id.viewFlipper);
		assertEquals(4, oFlipper.getChildCount());
		assertEquals(0, oFlipper.getDisplayedChild());

		for (int iPage : new int[] { 1, 2, 3, 0 })
		{
			oHelp.findViewById(R.id.nextButton).performClick();
			assertEquals(iPage, oFlipper.getDisplayedChild());
		}
		oHelp.findViewById(R.id.previousButton).performClick();
		assertEquals(3, oFlipper.getDisplayedChild());
		oHelp.findViewById(R.id.previousButton).performClick();
		assertEquals(2, oFlipper.getDisplayedChild());
	}
}
