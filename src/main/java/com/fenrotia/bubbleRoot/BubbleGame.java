/*
 * Runs one session of a bubble-bursting board game. It picks a game type from saved state or the
 * launching intent and builds a GameRules object for it. It then wires the BurstView's drawing
 * thread, the ad area, the options menu and the managed dialogs around that object. The board
 * reports score, time, drops, undo state and end of level through BoardListener, which updates the
 * labels and, at the end of a level, asks the rules object whether to show the level-complete
 * dialog or end the game. The fields m_iCurrentTime, m_iTimeBonus and m_iDropsDone are shared by
 * the labels, the listener and StartGameSetup, which resets all three before each board starts.
 * Game end records whether the run was completed, checks Scoreloop achievements, submits a
 * Scoreloop score and rebuilds the game-over dialog.
 */
package com.fenrotia.bubbleRoot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;

import java.text.NumberFormat;

/**
 * Most state lives in m_oGameRules and the board thread; this activity mainly translates board
 * messages into label text, dialogs, achievements and score submission.
 */
public class BubbleGame extends Activity 
{
	/**
	 * Setup order matters: the rules object must exist before the board thread is seeded from it,
	 * and the labels and listeners must be wired before the hint dialog can appear.
	 */
	protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main);
        
        m_nf = NumberFormat.getInstance();
        
        m_iCurrentTime = 0;
        m_iTimeBonus = 0;
        m_iDropsDone = 0;

        int iGameTypeId;
        
        // The "gametype" key is written by onSaveInstanceState, so its presence marks a
        // configuration restore; intent extras are then skipped and bIsRestoring stays false.
        if (savedInstanceState != null)
        	iGameTypeId = savedInstanceState.getInt("gametype");
        else
        	iGameTypeId = -1;
        
        boolean bIsRestoring = false;
        boolean bIsShowingHints = false;
        
        // -1 is the marker for "no saved state". Extras without a "gametype" key give 0 through
        // getInt, and a missing extras bundle also falls back to type 0.
        if (iGameTypeId == -1)
        {
	    	Bundle extras = getIntent().getExtras(); 
			if (extras !=null)
			{
			    iGameTypeId = extras.getInt("gametype");
			}
			else
				iGameTypeId = 0;

			if (extras != null)
				bIsRestoring = extras.getBoolean("restore", false);
			else
				bIsRestoring = false;
        }
		
        
		m_oGameRules = new GameRules(iGameTypeId, this);

		// A restore from the launching intent reloads the rules' stored state. A fresh start
		// resets it and shows hints unless the "hints_disabled" preference is true.
		if (bIsRestoring)
			m_oGameRules.RestoreState();
		else
		{
			m_oGameRules.ResetState();
			
			bIsShowingHints = !((BubbleBurstApplication)getApplication()).getDefaultPreferences().getBoolean("hints_disabled", false);
		}
		
		// Rule type 0 hides the info row holding the level and lives/time labels.
		// UpdateLevelComplete also returns early for type 0, so those labels are never filled for
		// it.
		if (m_oGameRules.getRuleType() == 0)
		{
			LinearLayout oInfoLayout = (LinearLayout)findViewById(R.id.arcade_info_layout);
			oInfoLayout.setVisibility(View.GONE);
		}
		else
		{
			// m_iCurrentTime must hold the starting allowance before UpdateLevelComplete, because
			// that method formats it into the time label.
			m_iCurrentTime = m_oGameRules.GetTimeRemaining();

			UpdateLevelComplete(true);
		}

        LinearLayout oMainBackground = (LinearLayout)findViewById(R.id.MainBackgroundLayout);
        // Keeping the screen on is tied to this layout, so it lasts only while the game screen is
        // visible.
        oMainBackground.setKeepScreenOn(true);

        mBurstView = (BurstView)findViewById(R.id.burstview);
        // The drawing thread is reached through the static BurstView.getThread(), not through
        // mBurstView. It is handed the rules' random source and the shared GameAttributes
        // instance.
        BurstView.getThread().setRandom(m_oGameRules.getRandom());

        BurstView.getThread().setGameAttribs(GameAttributes.getInstance());

        // BoardListener is how the board reports back to this activity; see BoardEventListener for
        // the message types it handles.
        mBurstView.setBoardEventHandler(new BoardListener(this));
        // The undo button is given to the view and also kept in oUndoButton, which StartGameSetup
        // and the "undo_state" message use to enable or disable it.
        mBurstView.setUndoButton((Button)findViewById(R.id.undo));
		
        oScoreTextView = (TextView)findViewById(R.id.score);        	
    	oUndoButton = (Button)findViewById(R.id.undo);
    	
        // A fresh start without hints moves the thread to STATE_READY immediately. With hints, the
        // hint dialog's dismiss listener does this instead. After a configuration restore, the
        // thread reloads its own state and hints are never shown.
        if (savedInstanceState == null) 
        {
            if (!bIsShowingHints)
            	BurstView.getThread().setState(BurstView.BurstThread.STATE_READY);
        } 
        else 
        {
            //  we are being restored: resume a previous game
            BurstView.getThread().restoreState(savedInstanceState);
            
            // A restored session never shows the hint dialog, even if the preference asked for
            // hints.
            bIsShowingHints = false;
        }
        
        Button oNewGameButton = (Button)findViewById(R.id.new_game);
        oNewGameButton.setOnClickListener(onNewGameClickListener);
        
        oUndoButton.setOnClickListener(onUndoMoveClickListener);
        
		// Only unpaid builds request an ad. Development builds also mark the emulator as a test
		// device on the request.
		if ( !((BubbleBurstApplication)getApplication()).isPaid() )
		{
			AdRequest oRequest = new AdRequest();
	
			if (((BubbleBurstApplication)getApplication()).isDevelopment())
				oRequest.addTestDevice(AdRequest.TEST_EMULATOR);
	
			AdView oAdView = (AdView)findViewById(R.id.adView);
			oAdView.loadAd(oRequest);
		}
		else
		{
			// Setting the height to zero collapses the ad area. INVISIBLE on its own would still
			// reserve the area's space in the layout.
			RelativeLayout oAdLayout = (RelativeLayout)findViewById(R.id.ad_layout);
			ViewGroup.LayoutParams oAdParams = oAdLayout.getLayoutParams();
			oAdParams.height = 0;
			oAdLayout.setLayoutParams(oAdParams);
			
			oAdLayout.setVisibility(RelativeLayout.INVISIBLE);
		}

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // This is the last step so every view and listener is ready. Dismissing the hint dialog
        // moves the thread to STATE_READY.
        if (bIsShowingHints)
        	showDialog(DIALOG_HINT);
    }
	
	/**
	 * Re-reads the audio preference on every resume, so a change made in the Preferences screen
	 * takes effect when play returns here.
	 */
	protected void onResume()
	{
		super.onResume();
		
		boolean bAudioEnabled = ((BubbleBurstApplication)getApplication()).getDefaultPreferences().getBoolean("audio_enabled", true);
		
		mBurstView.SetAudioEnabled(bAudioEnabled);
	}

    //  pause game when Activity pauses
    protected void onPause() 
    {
        super.onPause();
        // Pauses the shared board thread so play stops while the activity is not in front.
        BurstView.getThread().pause();
    }

    //  Standard override to save state when the activity must be killed;
    protected void onSaveInstanceState(Bundle outState) 
    {
        // just have the View's thread save its state into our Bundle
        super.onSaveInstanceState(outState);
        // The game type is stored next to the thread's board state, so onCreate takes the
        // saved-state path and rebuilds the same rules type.
        outState.putInt("gametype", m_oGameRules.getRuleType());
        BurstView.getThread().saveState(outState);
        		
        Log.w(this.getClass().getName(), "SIS called");
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
    {
    	super.onCreateOptionsMenu(menu);

			getMenuInflater().inflate(R.menu.game_menu, menu);
    
        return true;
    }

    /**
     * Ids passed to showDialog, removeDialog and the two dialog callbacks below.
     */
    static final int DIALOG_GAMEOVER_NO_HIGH		= 0;
    static final int DIALOG_NEW_HIGHSCORE			= 1;
    static final int DIALOG_NEW_GAME_SURE			= 2;
    static final int DIALOG_LEVEL_COMPLETE			= 3;
    static final int DIALOG_GAMEOVER				= 4;
    static final int DIALOG_HINT					= 5;

    /**
     * Set by OnGameOver before the game-over dialog is built. It selects the "completed" titles
     * and message resources and gates the complete-game and 7-colour achievements.
     */
    private boolean bDidCompleteLast = false;
    
    /**
     * Dialogs are built once per id. onPrepareDialog refreshes the score-dependent text each time
     * one is shown again; the game-over dialog is instead removed and built anew for each game over.
     */
    protected Dialog onCreateDialog(int id) 
    {
    	// Message resources are looked up by name with getIdentifier. Their format placeholders
    	// are filled with the formatted score and the result is parsed as HTML.
    	Dialog oDialog;
        
    	switch(id) 
    	{
    	case DIALOG_GAMEOVER_NO_HIGH:
    		AlertDialog.Builder oGameoverNoHighBuilder = new AlertDialog.Builder(this);
    		
    		String sDialogMessage;
    		
    		if (bDidCompleteLast)
    		{
    			oGameoverNoHighBuilder.setTitle(R.string.game_over_completed_title);

    			sDialogMessage = getResources().getText(getResources().getIdentifier("game_over_no_high_msg_completed", "string", getPackageName())).toString();
    		}
    		else
    		{
    			oGameoverNoHighBuilder.setTitle(R.string.game_over);
    			
    			sDialogMessage = getResources().getText(getResources().getIdentifier("game_over_no_high_msg", "string", getPackageName())).toString();
    		}
    		
    		// m_nf uses the default locale, so a score of 12345 shows as "12,345" in an English
    		// locale before it is placed into the template.
    		oGameoverNoHighBuilder.setMessage(Html.fromHtml(String.format(sDialogMessage, m_nf.format(m_oGameRules.GetScore()))));
    		
    		oGameoverNoHighBuilder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() 
    		{
    			public void onClick(DialogInterface dialog, int id) 
    			{
    				NewGame();
    			}
    		});
    		
    		oGameoverNoHighBuilder.setNeutralButton(R.string.main_menu, new DialogInterface.OnClickListener() 
    		{
    			public void onClick(DialogInterface dialog, int id) 
    			{
    				// The main-menu and high-score buttons finish this activity after starting the
    				// next one, so Back does not return to the ended game.
    				Intent startMainMenuActivity = new Intent(BubbleGame.this, CompleteBubbleBurster.class);
    				startActivityForResult(startMainMenuActivity, 4574);
    				
    				finish();
    			}
    		});

    		oGameoverNoHighBuilder.setNegativeButton(R.string.high_scores, new DialogInterface.OnClickListener() 
    		{
    			public void onClick(DialogInterface dialog, int id) 
    			{
    				// The high-score screen gets the rule type and the board colours, width and
    				// height from the shared GameAttributes, so it lists scores for the settings
    				// just played.
    				Intent startHighScoreActivity = new Intent(BubbleGame.this, ScoreMenu.class);
    				Bundle startHighScoreBundle = new Bundle();
    				startHighScoreBundle.putInt("score_type", m_oGameRules.getRuleType());
    				startHighScoreBundle.putInt("score_colors", GameAttributes.getInstance().mColors);
    				startHighScoreBundle.putInt("score_width", GameAttributes.getInstance().mWidth);
    				startHighScoreBundle.putInt("score_height", GameAttributes.getInstance().mHeight);
    				startHighScoreActivity.putExtras(startHighScoreBundle);
    				startActivityForResult(startHighScoreActivity, 4574);
    				
    				finish();
    			}
    		});
    		
    		oDialog = oGameoverNoHighBuilder.create();
    		break;

    	case DIALOG_NEW_GAME_SURE:
    		AlertDialog.Builder oNewGameConfirmBuilder = new AlertDialog.Builder(this);
    		oNewGameConfirmBuilder.setTitle(R.string.new_game);
    		oNewGameConfirmBuilder.setMessage(R.string.new_game_confirm);
    		
    		oNewGameConfirmBuilder.setPositiveButton(R.string.new_game, new DialogInterface.OnClickListener() 
    		{
    			public void onClick(DialogInterface dialog, int id) 
    			{
    				NewGame();
    			}
    		});
    		
    		// The cancel button does nothing itself; the AlertDialog dismisses on any button
    		// press, leaving the current game running.
    		oNewGameConfirmBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
    		{
    			public void onClick(DialogInterface dialog, int id) 
    			{
    			}
    		});
    		
    		oDialog = oNewGameConfirmBuilder.create();
    		break;
        
       	case DIALOG_LEVEL_COMPLETE:
    		AlertDialog.Builder oLevelCompleteBuilder = new AlertDialog.Builder(this);
    		oLevelCompleteBuilder.setTitle(R.string.level_complete);

    		// The content view comes from the rules object and is refreshed through
    		// updateLevelCompleteView each time the dialog is shown again.
    		oLevelCompleteBuilder.setView(m_oGameRules.getLevelCompleteView());
    		
    		oLevelCompleteBuilder.setPositiveButton(R.string.next_level, new DialogInterface.OnClickListener() 
    		{
    			public void onClick(DialogInterface dialog, int id) 
    			{
    				NextLevel();
    			}
    		});
    		
    		oDialog = oLevelCompleteBuilder.create();
    		break;

       	// OnGameOver removes this dialog before showing it, so it is rebuilt for every game over
       	// and onPrepareDialog has nothing to refresh for it.
       	case DIALOG_GAMEOVER:
    		AlertDialog.Builder oGameoverBuilder = new AlertDialog.Builder(this);
    		
    		String sGameoverDialogMessage;

    		if (bDidCompleteLast)
    		{
    			oGameoverBuilder.setTitle(R.string.game_over_completed_title);
    			
    			sGameoverDialogMessage = getResources().getText(getResources().getIdentifier("game_over_msg_completed", "string", getPackageName())).toString();
    			
    			sGameoverDialogMessage = String.format(sGameoverDialogMessage, m_nf.format(m_oGameRules.GetScore()));
    		}
    		else
    		{
    			oGameoverBuilder.setTitle(R.string.game_over);
    			
    			if ( m_oGameRules.getRuleType() == 0) 			
    			{
    				sGameoverDialogMessage = getResources().getText(getResources().getIdentifier("game_over_msg", "string", getPackageName())).toString();
        			
        			sGameoverDialogMessage = String.format(sGameoverDialogMessage, m_nf.format(m_oGameRules.GetScore()));
    			}
    			else
    			{
    				sGameoverDialogMessage = getResources().getText(getResources().getIdentifier("game_over_msg_level", "string", getPackageName())).toString();
    				
    				// This template takes two values: the display level number and then the score,
    				// for example level 7 and "98,000".
    				sGameoverDialogMessage = String.format(sGameoverDialogMessage, m_oGameRules.GetCurrentLevel().GetLevelNumberDisplay(), m_nf.format(m_oGameRules.GetScore()));
    			}
    		}
    		
    		oGameoverBuilder.setMessage(Html.fromHtml(sGameoverDialogMessage));
    		
    		oGameoverBuilder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() 
    		{
    			public void onClick(DialogInterface dialog, int id) 
    			{
    				NewGame();
    			}
    		});
    		
    		oGameoverBuilder.setNeutralButton(R.string.main_menu, new DialogInterface.OnClickListener() 
    		{
    			public void onClick(DialogInterface dialog, int id) 
    			{
    				Intent startMainMenuActivity = new Intent(BubbleGame.this, CompleteBubbleBurster.class);
    				startActivityForResult(startMainMenuActivity, 4574);
    				
    				finish();
    			}
    		});

    		oGameoverBuilder.setNegativeButton(R.string.high_scores, new DialogInterface.OnClickListener() 
    		{
    			public void onClick(DialogInterface dialog, int id) 
    			{
    				Intent startHighScoreActivity = new Intent(BubbleGame.this, ScoreMenu.class);
    				Bundle startHighScoreBundle = new Bundle();
    				startHighScoreBundle.putInt("score_type", m_oGameRules.getRuleType());
    				startHighScoreBundle.putInt("score_colors", GameAttributes.getInstance().mColors);
    				startHighScoreBundle.putInt("score_width", GameAttributes.getInstance().mWidth);
    				startHighScoreBundle.putInt("score_height", GameAttributes.getInstance().mHeight);
    				startHighScoreActivity.putExtras(startHighScoreBundle);
    				startActivityForResult(startHighScoreActivity, 4574);
    				
    				finish();
    			}
    		});

    		oDialog = oGameoverBuilder.create();
    		break;

       	case DIALOG_HINT:
       		HintDialog oNewHintDialog = new HintDialog(this);
       		oNewHintDialog.SetHintContent();
       		
       		oNewHintDialog.setOnDismissListener( new DialogInterface.OnDismissListener()
       		{
   				public void onDismiss(DialogInterface dialog) 
   				{
					// Any dismissal, including the Back key, starts play by moving the thread to
					// STATE_READY.
					BurstView.getThread().setState(BurstView.BurstThread.STATE_READY);
   				}
       		});

       		oDialog = oNewHintDialog;
       		break;
    		
       	default:
       		// Ids without a case, including DIALOG_NEW_HIGHSCORE, produce no dialog here.
       		oDialog = null;
    	}
    	
		return oDialog;
    }

    /**
     * Runs before every showing, including the first. It re-applies the score-dependent title and
     * message for the created dialogs because onCreateDialog runs only once per id.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	switch(id) 
    	{
    	case DIALOG_GAMEOVER_NO_HIGH:
    		String sLevelDialogMessage;
    		
    		if (bDidCompleteLast)
    		{
    			((AlertDialog)dialog).setTitle(R.string.game_over_completed_title);

    			sLevelDialogMessage = getResources().getText(getResources().getIdentifier("game_over_no_high_msg_completed", "string", getPackageName())).toString();
    		}
    		else
    		{
    			((AlertDialog)dialog).setTitle(R.string.game_over);
    			
    			sLevelDialogMessage = getResources().getText(getResources().getIdentifier("game_over_no_high_msg", "string", getPackageName())).toString();
    		}
    		
    		sLevelDialogMessage = String.format(sLevelDialogMessage, m_nf.format(m_oGameRules.GetScore()));
    		
    		((AlertDialog)dialog).setMessage(Html.fromHtml(sLevelDialogMessage));
    		
    		break;

    	case DIALOG_NEW_HIGHSCORE:
    		String sScoreDialogMessage;
    		
    		if (bDidCompleteLast)
    			sScoreDialogMessage = getResources().getText(getResources().getIdentifier("game_over_high_score_completed", "string", getPackageName())).toString();
    		else
    			sScoreDialogMessage = getResources().getText(getResources().getIdentifier("game_over_high_score", "string", getPackageName())).toString();
    		
    		sScoreDialogMessage = String.format(sScoreDialogMessage, m_nf.format(m_oGameRules.GetScore()));
    		
    		((AlertDialog)dialog).setMessage(Html.fromHtml(sScoreDialogMessage));
    		break;
         	
    	case DIALOG_LEVEL_COMPLETE:
    		// The rules object rewrites the level-complete view for the level that has just
    		// finished.
    		m_oGameRules.updateLevelCompleteView((AlertDialog)dialog);
    		break;

    	case DIALOG_HINT:
    		((HintDialog)dialog).SetHintContent();
    		break;
   	
    	case DIALOG_GAMEOVER:
  		    break;
    	}
    }
    
    /**
     * The item shows the action it will perform rather than the current setting: with audio
     * enabled it reads "sound off" with the volume-off icon.
     */
    public void prepareMenuItem(MenuItem oMenuItem)
    {
		boolean bAudioEnabled = ((BubbleBurstApplication)getApplication()).getDefaultPreferences().getBoolean("audio_enabled", true);
		
		if (bAudioEnabled)
		{
			oMenuItem.setTitle(R.string.sound_off);
			oMenuItem.setIcon(R.drawable.ic_volume_off);
		}
		else
		{
			oMenuItem.setTitle(R.string.sound_on);
			oMenuItem.setIcon(R.drawable.ic_volume);
		}
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
    	// The sound item is relabelled each time the menu is prepared, so it follows the stored
    	// preference.
    	prepareMenuItem(menu.findItem(R.id.sound_toggle));
    	
    	return super.onPrepareOptionsMenu(menu);
    }
    
    //  standard menu override
    public boolean onOptionsItemSelected(MenuItem item) 
    {    	
    	switch (item.getItemId()) 
    	{    	
    	case R.id.new_game:
            RequestNewGame();
            
            return true;
    	case R.id.sound_toggle:
    		// Flips the stored preference with a synchronous commit, applies it to the view at
    		// once, and relabels the item. For example, true becomes false and the item then
    		// offers "sound on".
    		boolean bAudioEnabled = ((BubbleBurstApplication)getApplication()).getDefaultPreferences().getBoolean("audio_enabled", true);

    		SharedPreferences.Editor oTempEdit = ((BubbleBurstApplication)getApplication()).getDefaultPreferences().edit();
    		
    		oTempEdit.putBoolean("audio_enabled", !bAudioEnabled);
			oTempEdit.commit();
    		
			if (mBurstView != null)
				mBurstView.SetAudioEnabled(!bAudioEnabled);
			
			prepareMenuItem(item);
			
    		return true;
    	case R.id.high_scores:
    		//Start the ScoreMenu activity
            Intent startHighScoreActivity = new Intent(this, ScoreMenu.class);
            // Unlike the dialog buttons, this menu path opens the high-score screen without
            // finishing the game.
            Bundle startHighScoreBundle = new Bundle();
            startHighScoreBundle.putInt("score_type", m_oGameRules.getRuleType());
            startHighScoreBundle.putInt("score_colors", GameAttributes.getInstance().mColors);
            startHighScoreBundle.putInt("score_width", GameAttributes.getInstance().mWidth);
            startHighScoreBundle.putInt("score_height", GameAttributes.getInstance().mHeight);
            startHighScoreActivity.putExtras(startHighScoreBundle);
            startActivityForResult(startHighScoreActivity, 4574);

            return true;
    	case R.id.preferences:
    		Intent settingsActivity = new Intent(this, Preferences.class);
            startActivity(settingsActivity);
            
            return true;		    		
    	case R.id.menu_help:
            Intent startHelpActivity = new Intent(this, HelpView.class);
            startActivityForResult(startHelpActivity, 4574);
            
            return true;
        case R.id.quit:
            // Result 34634 is also handled in onActivityResult, which sets it again and finishes,
            // so the code passes back through each activity started for a result.
            setResult(34634);
            finish();

            return true;
    	default:
    		return super.onOptionsItemSelected(item);
    	}
    }

    /**
     * Fills the level label and the lives/time label from the rules object and the three counters.
     * It does nothing for rule type 0, where these labels are hidden.
     */
    public void UpdateLevelComplete (boolean bIsNewGame)
    {
    	String sLevelText;
    	
    	if (m_oGameRules.getRuleType() == 0)
    		return;
    	
    	if (m_oGameRules.getRuleType() == 5)
    	{
        	sLevelText = getResources().getText(getResources().getIdentifier("drops_left", "string", getPackageName())).toString();
        	
        	// Drops left is the level's drop count minus the drops the board has reported, for
        	// example 8 - 3 = 5.
        	sLevelText = String.format(sLevelText, m_oGameRules.GetCurrentLevel().GetDropCount() - m_iDropsDone);
    	}
    	else
    	{
        	sLevelText = getResources().getText(getResources().getIdentifier("game_level", "string", getPackageName())).toString();
        	
        	sLevelText = String.format(sLevelText, m_oGameRules.GetCurrentLevel().GetLevelNumberDisplay());
    	}
    	
    	TextView oLevelText = (TextView)findViewById(R.id.current_level);
    	oLevelText.setText(sLevelText);
    	
    	String sLivesText;

    	if ( m_oGameRules.getRuleType() == 3 || m_oGameRules.getRuleType() == 5)
    	{
    		if ( m_oGameRules.getRuleType() == 3 )
    			sLivesText = getResources().getText(getResources().getIdentifier("time_remaining", "string", getPackageName())).toString();
    		else
    			sLivesText = getResources().getText(getResources().getIdentifier("next_drop", "string", getPackageName())).toString();
    		
    		String sLives;
    		
    		// Formats seconds as m:ss: 125 gives 2 minutes and 125 - 120 = 5 seconds, shown as
    		// "2:05"; 7 gives "0:07".
    		if (m_iCurrentTime >= 60)
    		{
    			int iMins = m_iCurrentTime / 60;
    			int iSeconds = m_iCurrentTime - (iMins * 60);
    			
    			sLives = iMins + ":";
    			
    			if (iSeconds < 10)
    				sLives += "0";
    			
    			sLives += iSeconds;
    		}
    		else
    		{
    			sLives = "0:";
    			
    			if (m_iCurrentTime < 10)
    				sLives += "0";

    			sLives += String.valueOf(m_iCurrentTime);
    		}
    		
    		// For rule type 5, once every drop is done, "N/A" replaces the time because no next
    		// drop remains.
    		if (m_oGameRules.getRuleType() == 5 && m_oGameRules.GetCurrentLevel().GetDropCount() == m_iDropsDone)
    			sLivesText = String.format( sLivesText, "N/A" );
    		else
    			sLivesText = String.format( sLivesText, sLives);
    		
    		// Warning colours differ by type: type 3 turns red at 10 seconds or less and yellow at
    		// 60 or less; type 5 turns red at 5 or less and yellow at 10 or less. Otherwise the
    		// label is white.
    		if ( (m_oGameRules.getRuleType() == 3 && m_iCurrentTime <= 10) || (m_oGameRules.getRuleType() == 5 && m_iCurrentTime <= 5) )
    		{
    			oLevelText = (TextView)findViewById(R.id.balls_left);
    			oLevelText.setTextColor(Color.RED);
    		}
    		else if ( (m_oGameRules.getRuleType() == 3 && m_iCurrentTime <= 60) || ( m_oGameRules.getRuleType() == 5 && m_iCurrentTime <= 10) )
    		{
    			oLevelText = (TextView)findViewById(R.id.balls_left);
    			oLevelText.setTextColor(Color.YELLOW);
    		}
    		else
    		{
    			oLevelText = (TextView)findViewById(R.id.balls_left);
    			oLevelText.setTextColor(Color.WHITE);
    		}
    	}
    	else 
    	{
    		// All other rule types show the lives count from the rules object in the same label.
    		sLivesText = getResources().getText(getResources().getIdentifier("game_lives", "string", getPackageName())).toString();
    		
    		sLivesText = String.format(sLivesText, m_oGameRules.GetLivesLeft());
    	}
    	
    	oLevelText = (TextView)findViewById(R.id.balls_left);
    	oLevelText.setText(sLivesText);

    }
    
    /**
     * Asks for confirmation only when some points would be lost, meaning the board's score or the
     * rules' score is above zero. Otherwise it restarts at once.
     */
    public void RequestNewGame ()
    {
    	if (mBurstView.getScore() > 0 || m_oGameRules.GetScore() > 0)
        	showDialog(DIALOG_NEW_GAME_SURE);
    	else
    		NewGame();
    }
    
    /**
     * Resets the rules state before starting a new game, then prepares the board and labels for
     * its first level.
     */
    public void NewGame ()
    {
    	m_oGameRules.ResetState();
    	m_oGameRules.newGame();
    	
    	StartGameSetup();
    	
    	UpdateLevelComplete(true);
    }
    
    /**
     * Achievements are checked before the rules advance, so they see the finished level's number
     * and colour count.
     */
    public void NextLevel ()
    {
    	CheckAchievements(false, false);
    	
    	m_oGameRules.NextLevel();
    	
    	StartGameSetup();
    	
    	UpdateLevelComplete(false);
    }
    
    /**
     * Scoreloop achievements must be loaded before they can be queried. The first call starts
     * loading and returns; the load callback reruns the check with bIsReRun true. If they are
     * still not loaded on that rerun, the method gives up instead of looping. Absent message keys
     * arrive here as -1.
     */
    private void checkInGameAchievement( boolean bIsReRun, int iLiveChange, int iTimeChange, int iBombChange, int iMultiChange )
    {
    	if ( !ScoreloopManagerSingleton.get().hasLoadedAchievements() && !bIsReRun )
    	{
    		ScoreloopManagerSingleton.get().loadAchievements( new Runnable()
    		{
    			public void run()
    			{
    		    	checkInGameAchievement( true, iLiveChange, iTimeChange, iBombChange, iMultiChange );
    			}
    		});
    		
    		return;
    	}
		else if ( !ScoreloopManagerSingleton.get().hasLoadedAchievements() )
			return;
    	
    	if ( iBombChange >= 3 && !ScoreloopManagerSingleton.get().isAwardAchieved("com.fenrotia.bubble.burster.awards.3bombs") )
    		ScoreloopManagerSingleton.get().achieveAward("com.fenrotia.bubble.burster.awards.3bombs", true, true);
    	
    	if ( iLiveChange > 0 && !ScoreloopManagerSingleton.get().isAwardAchieved("com.fenrotia.bubble.burster.awards.25hearts") )
    	{
    		// Increments the hearts award once per life gained, passing true only on the first
    		// call. For 3 lives the calls pass true, false, false.
    		for ( int i = 0; i < iLiveChange; i++ )
    		{
    			ScoreloopManagerSingleton.get().incrementAward("com.fenrotia.bubble.burster.awards.25hearts", i == 0, true);
    		}
    	}
    	
    	if ( iMultiChange >= 50 && !ScoreloopManagerSingleton.get().isAwardAchieved("com.fenrotia.bubble.burster.awards.50xscoremultiplier") )
    		ScoreloopManagerSingleton.get().achieveAward("com.fenrotia.bubble.burster.awards.50xscoremultiplier", true, true);
    }
    
    /**
     * Uses the same load-then-rerun pattern as checkInGameAchievement. bGameOver is false when
     * called from NextLevel and true when called from OnGameOver.
     */
    private void CheckAchievements( boolean bIsReRun, boolean bGameOver )
    {
    	if ( !ScoreloopManagerSingleton.get().hasLoadedAchievements() && !bIsReRun )
    	{
    		ScoreloopManagerSingleton.get().loadAchievements( new Runnable()
    		{
    			public void run()
    			{
    		    	CheckAchievements( true, bGameOver );
    			}
    		});
    		
    		return;
    	}
		else if ( !ScoreloopManagerSingleton.get().hasLoadedAchievements() )
			return;
    	
    	// Each listed rule type checks one award: completing the game for type 1, passing display
    	// level 12 for type 4, and passing level 10 for types 2 and 3. Any other type counts
    	// boards finished with no balls left.
    	if (m_oGameRules.getRuleType() == 1)
    	{
    		if ( bGameOver && bDidCompleteLast && !ScoreloopManagerSingleton.get().isAwardAchieved("com.fenrotia.bubble.burster.awards.completegamechallenge") )
        		ScoreloopManagerSingleton.get().achieveAward("com.fenrotia.bubble.burster.awards.completegamechallenge", true, true);
    	}
    	else if ( m_oGameRules.getRuleType() == 4 )
    	{
    		if ( m_oGameRules.GetCurrentLevel().GetLevelNumberDisplay() > 12 && !ScoreloopManagerSingleton.get().isAwardAchieved("com.fenrotia.bubble.burster.awards.staminachallengelevel12") )
        		ScoreloopManagerSingleton.get().achieveAward("com.fenrotia.bubble.burster.awards.staminachallengelevel12", true, true);
    	}
    	else if ( m_oGameRules.getRuleType() == 2 )
    	{
    		if ( m_oGameRules.GetCurrentLevel().GetLevelNumberDisplay() > 10 && !ScoreloopManagerSingleton.get().isAwardAchieved("com.fenrotia.bubble.burster.awards.classicstaminalevel10") )
        		ScoreloopManagerSingleton.get().achieveAward("com.fenrotia.bubble.burster.awards.classicstaminalevel10", true, true);
    	}
    	else if ( m_oGameRules.getRuleType() == 3 )
    	{
    		if ( m_oGameRules.GetCurrentLevel().GetLevelNumberDisplay() > 10 && !ScoreloopManagerSingleton.get().isAwardAchieved("com.fenrotia.bubble.burster.awards.timetrial10levels") )
        		ScoreloopManagerSingleton.get().achieveAward("com.fenrotia.bubble.burster.awards.timetrial10levels", true, true);
    	}
    	else
    	{
    		if ( m_oGameRules.GetLastBallsLeft() == 0 && !ScoreloopManagerSingleton.get().isAwardAchieved("com.fenrotia.bubble.burster.awards.10classicclears") )
    			ScoreloopManagerSingleton.get().incrementAward("com.fenrotia.bubble.burster.awards.10classicclears", true, true);
    	}

		// The 7-colour award is granted on a level advance, or at game end only when the run was
		// completed.
		if ( (!bGameOver || (bGameOver && bDidCompleteLast)) && m_oGameRules.GetCurrentLevel().GetGridColors() == 7 && !ScoreloopManagerSingleton.get().isAwardAchieved("com.fenrotia.bubble.burster.awards.7colors" ) )
			ScoreloopManagerSingleton.get().achieveAward("com.fenrotia.bubble.burster.awards.7colors", true, true);

		// The points award needs a rules score of at least 250000.
		if ( m_oGameRules.GetScore() >= 250000 && !ScoreloopManagerSingleton.get().isAwardAchieved("com.fenrotia.bubble.burster.awards.250kpoints" ) )
			ScoreloopManagerSingleton.get().achieveAward("com.fenrotia.bubble.burster.awards.250kpoints", true, true);
    }
    
    /**
     * Shared game attributes are pushed to the thread before startGame so the new board is built
     * with them. Undo stays disabled until the board reports an "undo_state" message.
     */
    public void StartGameSetup ()
    {
        BurstView.getThread().setGameAttribs(GameAttributes.getInstance());
        
		oUndoButton.setEnabled(false);
    	
    	// Each board starts with the rules' time allowance, no earned time bonus and no drops
    	// counted.
    	m_iCurrentTime = m_oGameRules.GetTimeRemaining();
    	m_iTimeBonus = 0;
    	m_iDropsDone = 0;

    	UpdateLevelComplete(false);
        
        BurstView.getThread().startGame();
    }
    
    /**
     * bDidCompleteLast is set first because CheckAchievements and the game-over dialog both read
     * it.
     */
    public void OnGameOver(boolean bDidComplete)
    {
    	bDidCompleteLast = bDidComplete;
    	
    	BubbleDatabase.getInstance(this);
    	
    	m_oGameRules.ResetState();
    	
    	CheckAchievements(false, true);
  
    	Score oLoopScore = new Score((double)m_oGameRules.GetScore(), null);
    	
    	int iScoreLoopMode = 0;
    	
    	// Maps rule types to Scoreloop modes: 4→1, 2→2, 3→3, 0→4, 5→5. Any other type, such as 1,
    	// keeps mode 0.
    	if (m_oGameRules.getRuleType() == 4)
    		iScoreLoopMode = 1;
    	else if (m_oGameRules.getRuleType() == 2)
    		iScoreLoopMode = 2;
    	else if (m_oGameRules.getRuleType() == 3)
    		iScoreLoopMode = 3;
    	else if (m_oGameRules.getRuleType() == 0)
    		iScoreLoopMode = 4;
    	else if (m_oGameRules.getRuleType() == 5)
    		iScoreLoopMode = 5;

    	oLoopScore.setMode(iScoreLoopMode);

    	// Rule type 0 reports level 1; other types report the current display level number.
    	oLoopScore.setLevel((m_oGameRules.getRuleType() == 0)? 1 : m_oGameRules.GetCurrentLevel().GetLevelNumberDisplay());
    	
    	boolean bSubmitLocallyOnly = false;
    	// Passing false asks Scoreloop not to restrict the submission to local storage.
    	ScoreloopManagerSingleton.get().onGamePlayEnded(oLoopScore, bSubmitLocallyOnly);
    	
    	// Removing the dialog first forces onCreateDialog to rebuild it with this game's title and
    	// message.
    	removeDialog(DIALOG_GAMEOVER);
    	showDialog(DIALOG_GAMEOVER);
    }

    /**
     * Switches on the result code rather than the request code, so 34634 returned from any
     * activity started here closes this one too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {    	
    	switch(resultCode)
    	{
    	case 34634:
            setResult(34634);
            finish();
            break;
    	default:
    		break;
    	}

        super.onActivityResult(requestCode, resultCode, data);
     }
    
    /**
     * Adds lives to the rules object and refreshes the lives label, the same steps as the
     * "add_lives" handling in BoardListener.
     */
    public class NewLiveListener
    {
    	public void onNewLive(int iLiveChange)
    	{
    		m_oGameRules.addLives(iLiveChange);
    		
    		UpdateLevelComplete(false);
    	}
    }

    /**
     * this is the callback for 'event-driven' responses from the BurstView
     * here the BurstView communicates events such as scoring, gameover, and undo state
     */
    public class BoardListener 
    {
        Context mContext;
        
        BoardListener(Context oContext)
        {
        	mContext = oContext;
        }

        /**
         * Time and drop counts are read from any message that carries them, before the message
         * type is examined. Rule type 5 takes "current_time" straight from the board, while type 3
         * computes the remaining time.
         */
        public void BoardEventListener(String sMessageType, Bundle oMessageData)
        {
        	if (oMessageData.containsKey("current_time"))
        		if (m_oGameRules.getRuleType() == 3 || m_oGameRules.getRuleType() == 5)
        		{
        			if (m_oGameRules.getRuleType() == 3)        		
        			{
        				// Time left in a time trial is the level's allowance plus any earned bonus
        				// minus the elapsed time the board reports. For example, 120 + 15 - 100 =
        				// 35 seconds. At zero or below it is clamped to 0 and the game ends at
        				// once, only the first time: the board's clock keeps reporting after that.
        				int ActualTime = m_iTimeBonus + m_oGameRules.GetTimeRemaining() - oMessageData.getInt("current_time");
        				
        				if (ActualTime <= 0)
        				{
        					ActualTime = 0;
        					
        					if (m_iCurrentTime > 0)
        						OnGameOver(false);
        				}
        				
        				// Storing the clamped value makes m_iCurrentTime zero, so later clock
        				// reports skip the game-over call.
        				m_iCurrentTime = ActualTime;
        			}
        			else
        				m_iCurrentTime = oMessageData.getInt("current_time");
        			
        			UpdateLevelComplete(false);
        		}

        	// A message without "drops_done" leaves the previous count unchanged.
        	if (oMessageData.containsKey("drops_done"))
        		m_iDropsDone = oMessageData.getInt("drops_done", 0);
        	
        	if (sMessageType.equals("score"))
        	{        		
        		oScoreTextView.setText(m_nf.format(oMessageData.getInt("actual_score")));
        	}

        	if (sMessageType.equals("gameover"))
        	{        		
        		// Scoring example: "actual_score" 5000 with 0 balls left and a clear-out bonus of
        		// 1000 gives 6000, which is also pushed back to the view. A level-complete bonus
        		// of, say, 500 then makes 6500 for the label and the rules.
        		int iBallsLeft = oMessageData.getInt("balls");
        		int iLevelScore = oMessageData.getInt("actual_score");

        		
        		//  clearing every ball earns the clear-out bonus
        		if (iBallsLeft == 0)
        		{
        			iLevelScore += m_oGameRules.GetClearOutBonus();
        			
        			mBurstView.setScore(iLevelScore);
        		}
        		
        		boolean bFailedBubbleDropMode = false;

        		// A failed drop in rule type 5 keeps the clear-out bonus but loses the
        		// level-complete bonus.
        		if (m_oGameRules.getRuleType() == 5 && oMessageData.getBoolean("failed_bubble_drop", false))
        			bFailedBubbleDropMode = true;
        			
        		if (!bFailedBubbleDropMode)
        			iLevelScore += m_oGameRules.GetLevelCompleteBonus();
        		
        		oScoreTextView.setText(m_nf.format(iLevelScore));        			

        		// The rules object decides the outcome from the level score, balls left, current
        		// time and earned time bonus.
        		int iResult = m_oGameRules.OnLevelComplete(iLevelScore, iBallsLeft, m_iCurrentTime, m_iTimeBonus, bFailedBubbleDropMode);
        		
        		// 0 ends the game, 2 ends it as completed; anything else continues
        		if (iResult != 0 && iResult != 2)
        			showDialog(DIALOG_LEVEL_COMPLETE);
        		else
        			OnGameOver( ( iResult == 2 ) );
        	}
        	
        	if (sMessageType.equals("undo_state"))
        	{
        		// The board states whether an undo is possible. Absent numeric keys default to -1,
        		// so only positive life or time changes are applied.
        		oUndoButton.setEnabled(oMessageData.getBoolean("enabled"));
        		
        		int iLiveChange = oMessageData.getInt("add_lives", -1);
        		
        		if (iLiveChange > 0)
        		{
        			m_oGameRules.addLives(iLiveChange);
        			
        			UpdateLevelComplete(false);
        		}
            		
        		int iTimeChange = oMessageData.getInt("add_time", -1);
        		
        		if (iTimeChange > 0)
        		{
        			// The bonus accumulates for the current board and extends a rule type 3
        			// countdown through the remaining-time calculation. StartGameSetup clears it.
        			m_iTimeBonus += iTimeChange;
        			
        			UpdateLevelComplete(false);
        		}

        		int iBombChange = oMessageData.getInt("bombs", -1);
        		
        		int iMultiChange = oMessageData.getInt("multiplier", -1);
        		
        		// All four values are passed on, including -1 for keys the message did not carry;
        		// the award thresholds ignore those.
        		checkInGameAchievement(false, iLiveChange, iTimeChange, iBombChange, iMultiChange);
        	}
        }
    }
    
    /** Handles the new game button */
    private Button.OnClickListener onNewGameClickListener = new Button.OnClickListener() 
    {
    	// Goes through RequestNewGame, so a game with points asks for confirmation first.
    	public void onClick(View v) 
    	{
			RequestNewGame();
    	}
    };
    
    private Button.OnClickListener onUndoMoveClickListener = new Button.OnClickListener() 
    {
    	public void onClick(View v) 
    	{
	        // Undo is handled entirely by the board thread, which later reports the new undo state
	        // through BoardListener.
	        BurstView.getThread().UndoMove();
    	}
    };
    
    /**
     * Set once in onCreate and used through the whole session for scores, levels, lives and time
     * allowances.
     */
    private GameRules m_oGameRules;
    /**
     * Drops reported by the board for the current level, used for the drops-left label.
     */
    private int m_iDropsDone;
    /**
     * Seconds shown in the time label. For type 3 this is the computed remaining time, clamped at
     * zero; for type 5 it is the board's reported value.
     */
    private int m_iCurrentTime;
    /**
     * Seconds earned through "add_time" messages on the current board.
     */
    private int m_iTimeBonus;
    private TextView oScoreTextView;
    private Button oUndoButton;
    /**
     * Default-locale number formatter used for all score text.
     */
    private NumberFormat m_nf;
    
    // member BurstView
    private BurstView mBurstView;
}
