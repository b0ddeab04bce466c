/*
 * Holds one game's rules and progress: it loads the level definitions for the chosen rule type
 * from a raw XML resource into a map keyed by level index, copies the current level's settings
 * into the shared GameAttributes singleton, and tracks lives, score, drops and remaining time. The
 * game calls OnLevelComplete after each level and shows the result through getLevelCompleteView or
 * updateLevelCompleteView. NextLevel then reseeds the shared Random, loads the next or looping
 * level and saves progress to the application's preferences. RestoreState reads that saved
 * progress back, and ResetState marks it as absent. The constructor needs a level with index 0, or
 * it throws.
 */
package com.fenrotia.bubbleRoot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class GameRules 
{

	// Rule types: 0 classic, 1 standard, 2 stamina, 3 time trial, 4 stamina challenge, 5 drop mode
	private int m_iRuleType = 0;
	/**
	 * Key into m_oLevelData. The number shown to the player is held by LevelData and is saved and
	 * restored on its own.
	 */
	private int m_iCurrentLevel = 0;
	/**
	 * Lives bank: each non-classic level's lives bonus and addLives raise it, and balls left at
	 * the end of a level lower it.
	 */
	private int m_iLivesLeft = 0;
	/**
	 * Drops allowed on the current level. Each non-classic load replaces it from the level data.
	 */
	private int m_iDrops = 0;
	private int m_iTotalScore = 0;
	/**
	 * Time-trial clock: 300 at the start of a time trial and 0 for other types. The dialog formats
	 * time values as minutes and seconds.
	 */
	private int m_iTimeRemaining = 0;
	/**
	 * This field and the three below hold the results of the latest OnLevelComplete, which only
	 * the level-complete dialog reads.
	 */
	private int m_iLastLevelScore = 0;
	private int m_iLastLivesLost = 0;
	private int m_iLastBallsLeft = 0;
	private int m_iLastLevelTime = 0;


	/**
	 * Maps a level index to its definition. LoadLevelData replaces it outright with the map
	 * LevelHandler builds.
	 */
	private Map<Integer, LevelData> m_oLevelData = null;

	private NumberFormat m_nf;	
	/**
	 * Shared with level setup through getRandom and Init. Its seed is saved so that a restored
	 * level is rebuilt the same way.
	 */
	private Random oRandom;

	private Activity m_Context;

	/**
	 * Order matters here: the level data must be parsed before LoadLevelDetails(0, true), which
	 * throws if index 0 is absent and adds level 0's lives bonus.
	 */
	public GameRules(int iGameRuleType, Activity oContext)
	{

		m_iRuleType = iGameRuleType;
		m_Context = oContext;
		m_nf = NumberFormat.getInstance();
		m_iTimeRemaining = (m_iRuleType == 3 ? 300 : 0);


		oRandom = new Random();
		m_oLevelData = new HashMap<Integer, LevelData>();
		LoadLevelData();
		LoadLevelDetails(0, true);
	}

	public void newGame()
	{
		// Resets the displayed number on the level that was in play before moving back to index 0.
		GetCurrentLevel().ResetLevelNumberDisplay();
		m_iCurrentLevel = 0;
		m_iLivesLeft = 0;
		m_iDrops = 0;
		m_iTotalScore = 0;
		m_iTimeRemaining = (m_iRuleType == 3 ? 300 : 0);
		LoadLevelDetails(0, true);
	}

	public Random getRandom()
	{
		return oRandom;
	}

	public LevelData GetCurrentLevel()
	{
		return m_oLevelData.get(m_iCurrentLevel);
	}


	public int GetLivesLeft()
	{
		return m_iLivesLeft;
	}

	public int GetDrops()
	{
		return m_iDrops;
	}

	public int GetScore()
	{
		return m_iTotalScore;
	}


	public int GetLevelCount()
	{
		return m_oLevelData.size();
	}

	public void NextLevel() 
	{				
		// A fresh seed is drawn from the current sequence and then applied, so the saved seed
		// alone reproduces the sequence that Init receives for the level loaded next.
		long lNewSeed = oRandom.nextLong();
		oRandom.setSeed(lNewSeed);
		
		// A looping level reloads its own index without a new lives bonus. Otherwise the next
		// index is loaded with the bonus, and that load throws past the last level.
		if(GetCurrentLevel().GetDoesLoop())
		{
			GetCurrentLevel().IncrementLevelCounter();
			LoadLevelDetails(m_iCurrentLevel, false);
		}
		else
		{
			LoadLevelDetails(m_iCurrentLevel + 1, true);
		}
		SaveState(lNewSeed);
	}

	public void addLives(int iLive)
	{
		m_iLivesLeft += iLive;
	}

	/**
	 * Sets the current level and publishes its settings to GameAttributes. bApplyLiveCount adds
	 * the level's lives bonus, and only in non-classic modes.
	 */
	public void LoadLevelDetails(int iLevelNumber, boolean bApplyLiveCount)
	{
		m_iCurrentLevel = iLevelNumber;
		// Any index with no definition, such as one past the last level, ends in an unchecked
		// exception.
		if(!m_oLevelData.containsKey(m_iCurrentLevel))
			throw new RuntimeException(new Exception("GameRules - Cannot Load Level"));

		GameAttributes.getInstance().mGameType = m_iRuleType;
		if(m_iRuleType == 0)
		{
			// Classic games take the colour count and grid size from the player's settings and
			// fall back to the level's values when a setting is unset. No special bubbles are
			// placed.
			GameAttributes.getInstance().mColors = ((BubbleBurstApplication) m_Context.getApplication()).getSettings().getInt("classic_num_colors", m_oLevelData.get(m_iCurrentLevel).GetGridColors());
			GameAttributes.getInstance().mWidth = ((BubbleBurstApplication) m_Context.getApplication()).getSettings().getInt("classic_grid_x", m_oLevelData.get(m_iCurrentLevel).GetGridWidth());
			GameAttributes.getInstance().mHeight = ((BubbleBurstApplication) m_Context.getApplication()).getSettings().getInt("classic_grid_y", m_oLevelData.get(m_iCurrentLevel).GetGridHeight());
			GameAttributes.getInstance().mPopulateHeight = 0;
			GameAttributes.getInstance().mNumMultiplies2 = 0;
			GameAttributes.getInstance().mNumMultiplies3 = 0;
			GameAttributes.getInstance().mNumMultiplies5 = 0;
			GameAttributes.getInstance().mNumAddLives = 0;
			GameAttributes.getInstance().mNumMultiColor = 0;
			GameAttributes.getInstance().mNumBombs = 0;
			GameAttributes.getInstance().mNumClocks = 0;
		}
		else
		{		
			// Init receives the shared Random before any value is copied below, which is why
			// RestoreState sets the seed before loading.
			GetCurrentLevel().Init(oRandom);
			GameAttributes.getInstance().mColors = GetCurrentLevel().GetGridColors();
			GameAttributes.getInstance().mWidth = GetCurrentLevel().GetGridWidth();
			GameAttributes.getInstance().mHeight = GetCurrentLevel().GetGridHeight();
			GameAttributes.getInstance().mPopulateHeight = GetCurrentLevel().GetPopulateHeight();
			GameAttributes.getInstance().mNumMultiplies2 = GetCurrentLevel().GetMultiply2();
			GameAttributes.getInstance().mNumMultiplies3 = GetCurrentLevel().GetMultiply3();
			GameAttributes.getInstance().mNumMultiplies5 = GetCurrentLevel().GetMultiply5();
			GameAttributes.getInstance().mNumAddLives = GetCurrentLevel().GetAddLives();
			GameAttributes.getInstance().mNumMultiColor = GetCurrentLevel().GetMultiColor();
			GameAttributes.getInstance().mNumBombs = GetCurrentLevel().GetBombCount();
			GameAttributes.getInstance().mNumClocks = GetCurrentLevel().GetClockCount();
			GameAttributes.getInstance().mNumDrops = GetCurrentLevel().GetDropCount();
			GameAttributes.getInstance().mDropGap = GetCurrentLevel().GetDropGap();

			if(bApplyLiveCount)
				m_iLivesLeft += GetCurrentLevel().GetLivesBonus();
			
			// Unlike lives, the drop count is replaced, not added to.
			m_iDrops = GetCurrentLevel().GetDropCount();
		}

	}

	public int getRuleType()
	{
		return m_iRuleType;
	}

	public int GetLastBallsLeft()
	{
		return m_iLastBallsLeft;
	}

	public int GetLevelCompleteBonus()
	{
		// Example: a displayed level of 3 gives 3 * 250 = 750. Classic games get no bonus.
		return ((m_iRuleType == 0) ? 0 : GetCurrentLevel().GetLevelNumberDisplay() * 250);
	}

	// Returns 0 when the game is over, 2 when the last level is done, 1 to continue
	public int OnLevelComplete(int iLevelScore, int iBallsLeft, int iTimeLeft, int iTimeBonus, boolean bFailedBubbleMode)
	{
		// Time taken, not counting bonus time gained. With 300 remaining before the level,
		// iTimeLeft 250 and iTimeBonus 10, this is 300 - (250 - 10) = 60.
		m_iLastLevelTime =  m_iTimeRemaining - (iTimeLeft - iTimeBonus);
		m_iTimeRemaining = iTimeLeft;

		m_iTotalScore += iLevelScore;
		m_iLastLevelScore = iLevelScore;
		m_iLastBallsLeft  = iBallsLeft;

		// Balls still on the board count as lives lost. For example, 5 lives with 2 balls left
		// leaves 3.
		m_iLivesLeft -= iBallsLeft;
		m_iLastLivesLost = iBallsLeft;


		// Running out of lives ends the game only outside time trial and drop mode. The count is
		// clamped to 0 here so it does not show as negative.
		if(m_iRuleType != 3 && m_iRuleType != 5 && m_iLivesLeft <= 0)
		{
			m_iLivesLeft = 0;
			return 0;
		}


		// Drop mode ends when the caller reports a failed level; time trial ends when the clock
		// has run out.
		if(m_iRuleType == 5 && bFailedBubbleMode)
			return 0;

		if(m_iRuleType == 3 && m_iTimeRemaining < 1)
		{
			return 0;
		}


		// On the last index of a level that does not loop, classic reports game over (0) and the
		// other types report the final level done (2).
		if(m_iCurrentLevel >= m_oLevelData.size() - 1 && !GetCurrentLevel().GetDoesLoop())
			return (m_iRuleType == 0) ? 0 : 2;

		return 1;
	}


	public View getLevelCompleteView()
	{

		LayoutInflater inflater = (LayoutInflater) m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.level_complete_dialog,(ViewGroup) m_Context.findViewById(R.id.layout_root));
		// Classic hides the level-complete score row, since its bonus is 0 there. Drop mode hides
		// the lives-lost row.
		if(m_iRuleType == 0)
		{
			TableRow oTablerow = (TableRow) layout.findViewById(R.id.row_level_complete_score);
			oTablerow.setVisibility(View.GONE);
		}
		
		if(m_iRuleType == 5)
		{
			TableRow oTablerow = (TableRow) layout.findViewById(R.id.row_lives_lost);
			oTablerow.setVisibility(View.GONE);
		}
		
		TextView oLivesLostDesc = (TextView) layout.findViewById(R.id.lives_lost_desc);
		TextView oLivesLost = (TextView) layout.findViewById(R.id.lives_lost_value);
		TextView oLevelScore = (TextView) layout.findViewById(R.id.level_score_value);
		TextView oBonusScore = (TextView) layout.findViewById(R.id.bonus_score_value);
		TextView oLevelCompleteScore = (TextView) layout.findViewById(R.id.level_complete_score_value);
		TextView oTotalScore = (TextView) layout.findViewById(R.id.total_score_value);

		updateDialogTextView(oLivesLostDesc, oLivesLost, oLevelScore, oBonusScore, oLevelCompleteScore, oTotalScore);

		return layout;
	}

	/**
	 * Fills the fields the same way as getLevelCompleteView, but for views already inside an
	 * existing dialog.
	 */
	public void updateLevelCompleteView(AlertDialog dialog)
	{
		TextView oLivesLostDesc = (TextView) dialog.findViewById(R.id.lives_lost_desc);
		TextView oLivesLost = (TextView) dialog.findViewById(R.id.lives_lost_value);
		TextView oLevelScore = (TextView) dialog.findViewById(R.id.level_score_value);
		TextView oBonusScore = (TextView) dialog.findViewById(R.id.bonus_score_value);
		TextView oLevelCompleteScore = (TextView) dialog.findViewById(R.id.level_complete_score_value);
		TextView oTotalScore = (TextView) dialog.findViewById(R.id.total_score_value);

		updateDialogTextView(oLivesLostDesc, oLivesLost, oLevelScore, oBonusScore, oLevelCompleteScore, oTotalScore);
	}

	/**
	 * Time trial shows the last level's time taken in place of lives lost; the other types show
	 * lives lost.
	 */
	public void updateDialogTextView(TextView oLivesLostDesc, TextView oLivesLost, TextView oLevelScore, TextView oBonusScore, TextView oLevelCompleteScore, TextView oTotalScore)
	{
		String sLivesText;
		if(m_iRuleType == 3)
		{
			sLivesText = m_Context.getResources().getText(m_Context.getResources().getIdentifier("complete_time_taken", "string",m_Context.getPackageName())).toString();
			
			String sLiveResult;
			
			// Formats seconds as m:ss. For example, 75 gives 1:15, 65 gives 1:05 and 7 gives 0:07.
			if(m_iLastLevelTime >= 60)
			{
				int iMins = m_iLastLevelTime/60;
				int iSeconds = m_iLastLevelTime - (iMins * 60);
				sLiveResult =  iMins + ":" + (iSeconds < 10 ? "0":"") + iSeconds;
			}
			else
			{
				sLiveResult =  "0:" + (m_iLastLevelTime < 10 ? "0":"") + String.valueOf(m_iLastLevelTime);
			}
			
			oLivesLost.setText(sLiveResult);
		}
		else
		{
			sLivesText = m_Context.getResources().getText(m_Context.getResources().getIdentifier("lives_lost", "string",m_Context.getPackageName())).toString();
			oLivesLost.setText(m_nf.format(m_iLastLivesLost));
		}
		
		oLivesLostDesc.setText(sLivesText);
		// The level-score row backs the bonuses out of the level's total: the completion bonus
		// always, and the clear-out bonus only when no lives were lost, matching the bonus row.
		// For example, 3000 with a 500 completion bonus and a 200 clear-out bonus shows 2300.
		oLevelScore.setText(m_nf.format(m_iLastLevelScore - GetLevelCompleteBonus() - ((m_iLastLivesLost > 0) ? 0 : GetClearOutBonus())));
		oBonusScore.setText(m_nf.format(((m_iLastLivesLost > 0) ? 0 : GetClearOutBonus())));
		oLevelCompleteScore.setText(m_nf.format(GetLevelCompleteBonus()));
		oTotalScore.setText(m_nf.format(m_iTotalScore));
	}

	public int GetClearOutBonus()
	{
		return m_oLevelData.get(m_iCurrentLevel).GetScoreBonus(m_iCurrentLevel);
	}


	public boolean LoadLevelData()
	{
		// An unknown rule type falls back to the classic level file.
		int iLoadId = R.raw.classic_level_data;

		switch(m_iRuleType)
		{
		case 0 : 
			iLoadId = R.raw.classic_level_data;
			break;

		case 3 : 
			iLoadId = R.raw.time_trial_level_data;
			break;

		case 1 : 
			iLoadId = R.raw.standard_level_data;
			break;

		case 2 : 
			iLoadId = R.raw.stamina_level_data;
			break;
			
		case 4 : 
			iLoadId = R.raw.stamina_challenge_level_data;
			break;

		case 5 : 
			iLoadId = R.raw.dropbubble_level_data;
			break;
		}


		// Any parser or read failure is rethrown unchecked. The stream is closed either way, and
		// an error on close is ignored.
		InputStream xmlData =   m_Context.getResources().openRawResource(iLoadId);
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// LevelHandler matches localName, which only a namespace-aware parser fills, as Android's does.
		spf.setNamespaceAware(true);
		try {

			SAXParser sp = spf.newSAXParser();                      
			XMLReader xr = sp.getXMLReader();
			LevelHandler myLevelHandler = new LevelHandler();
			xr.setContentHandler(myLevelHandler);
			xr.parse(new InputSource(xmlData));
			// Replaces the map wholesale, so any levels held before are dropped.
			m_oLevelData = myLevelHandler.getLevels();
			return true;
		} 
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		finally {
			try {
				xmlData.close();
			}
			catch (IOException e) {
			}
		}

	}

	/**
	 * Writing type 0 marks the save as empty: RestoreState throws on it, and SaveState only ever
	 * writes a non-zero type.
	 */
	public void ResetState()
	{
		SharedPreferences.Editor oSavePreferenceEditor = ((BubbleBurstApplication) m_Context.getApplication()).getEditor();
		oSavePreferenceEditor.putInt("savelevel_type", 0);
		oSavePreferenceEditor.commit();
	}


	public int GetTimeRemaining()
	{
		return m_iTimeRemaining;
	}

	public void SaveState(long lSeed)
	{
		// Classic games are not saved. The seed passed in is the one NextLevel applied before
		// loading the current level.
		if(m_iRuleType != 0)
		{
			SharedPreferences.Editor oSavePreferenceEditor = ((BubbleBurstApplication) m_Context.getApplication()).getEditor();
			oSavePreferenceEditor.putInt("savelevel_type", m_iRuleType);
			oSavePreferenceEditor.putInt("savelevel_level", m_iCurrentLevel);
			oSavePreferenceEditor.putInt("savelevel_displaylevel", GetCurrentLevel().GetLevelNumberDisplay());
			oSavePreferenceEditor.putInt("savelevel_liveslevel", m_iLivesLeft);
			oSavePreferenceEditor.putInt("savelevel_totalscore", m_iTotalScore);
			oSavePreferenceEditor.putInt("savelevel_timeleft", m_iTimeRemaining);
			oSavePreferenceEditor.putLong("savelevel_randomseed", lSeed);
			oSavePreferenceEditor.commit();
		}
	}

	/**
	 * Throws if no saved game exists. The seed must be set before LoadLevelDetails so Init
	 * rebuilds the same layout. The lives bonus is not applied again: the saved lives already
	 * include it (NextLevel saves after loading). The display number is written after loading.
	 */
	public void RestoreState()
	{
		// A missing save reads as 0, the same as ResetState's marker.
		int iTempRuleType = ((BubbleBurstApplication) m_Context.getApplication()).getSettings().getInt("savelevel_type", 0);


		if(iTempRuleType == 0)
			throw new RuntimeException(new Exception("GameRules - Restore Wrong Type"));

		m_iRuleType = iTempRuleType;

		m_iCurrentLevel = ((BubbleBurstApplication) m_Context.getApplication()).getSettings().getInt("savelevel_level", 0);

		m_iLivesLeft = ((BubbleBurstApplication) m_Context.getApplication()).getSettings().getInt("savelevel_liveslevel", 0);
		m_iTotalScore = ((BubbleBurstApplication) m_Context.getApplication()).getSettings().getInt("savelevel_totalscore", 0);
		m_iTimeRemaining = ((BubbleBurstApplication) m_Context.getApplication()).getSettings().getInt("savelevel_timeleft", 0);
		// Without a stored seed, a fresh one from the current generator is used instead.
		oRandom.setSeed(((BubbleBurstApplication) m_Context.getApplication()).getSettings().getLong("savelevel_randomseed", oRandom.nextLong()));
		LoadLevelDetails(m_iCurrentLevel, false);

		GetCurrentLevel().SetLevelNumberDisplay(((BubbleBurstApplication) m_Context.getApplication()).getSettings().getInt("savelevel_displaylevel", 0));

	}

}
