/*
 * Shows a ten-row high-score table read from BubbleDatabase for the game type passed in the
 * launching intent. Classic (type 0) scores are further narrowed by the colour count and grid
 * size, which are also passed in. The table is rebuilt on every onResume. The two buttons start a
 * new game of the same type or open the main menu, and either one closes this screen. A result
 * code of 34634 from a started activity is passed back to this screen's caller before this screen
 * closes.
 */
package com.fenrotia.bubbleRoot;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.NumberFormat;

public class HighScores extends Activity 
{

	static final int DIALOG_NEW_HIGHSCORE = 0;

	/**
	 * Filters passed to getScores. Width, height and colours stay 0 unless the type is classic.
	 */
	private int mScoreType = 0;
	private int mScoreWidth = 0;
	private int mScoreHeight = 0;
	private int mScoreColors = 0;

	/**
	 * Cursor behind the current table, kept so that the next rebuild can release it.
	 */
	Cursor oCursorScores = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras(); 
		mScoreType = ((extras != null) ? extras.getInt("score_type") : 0);
		mScoreWidth = ((extras != null && mScoreType == 0) ? extras.getInt("score_width") : 0);
		mScoreHeight = ((extras != null && mScoreType == 0) ? extras.getInt("score_height") : 0);
		mScoreColors = ((extras != null && mScoreType == 0) ? extras.getInt("score_colors") : 0);

		setContentView(R.layout.score_table);

		((Button) findViewById(R.id.button_new_game)).setOnClickListener(onNewGameClickListener);
		((Button) findViewById(R.id.button_main_menu)).setOnClickListener(onMainMenuClickListener);


	}

	@Override
	protected void onResume() {
		super.onResume();   
		UpdateScoreTable();
	}



	public void UpdateScoreTable()
	{		
		NumberFormat nf = NumberFormat.getInstance();
		TableLayout oMainTable;

		oMainTable = (TableLayout)findViewById(R.id.main_score_table);
		oMainTable.removeAllViews();

		// onResume rebuilds the table each time, so the previous cursor is released and closed
		// first; a closed cursor left managed would be requeried when the screen restarts.
		if(oCursorScores != null)
		{
			stopManagingCursor(oCursorScores);
			oCursorScores.close();
			oCursorScores = null;
		}

		// Filtered by type and, for classic, by colour count and grid size. The loop below reads
		// it from the first row onward.
		oCursorScores = BubbleDatabase.getInstance(this).getScores(mScoreType, mScoreColors, mScoreWidth, mScoreHeight);
		startManagingCursor(oCursorScores);

		oCursorScores.moveToFirst();

		// Add header to table
		TableRow oNewRow = (TableRow)getLayoutInflater().inflate(R.layout.score_table_header, null);
		oMainTable.addView(oNewRow);


		// Always ten rows. Once the cursor is past its last row, or was empty from the start, each
		// row shows a blank name and a score of 0.
		for(int i = 0; i < 10; i++)
		{
			TableRow oNewRows = (TableRow)getLayoutInflater().inflate(R.layout.score_table_row, null);

			// Alternate row colours
			oNewRows.setBackgroundColor(((i % 2) > 0) ? Color.argb(60, 48, 168, 255) : Color.argb(60, 11, 255, 185));

			TextView oTempTextPos = ((TextView)oNewRows.findViewById(R.id.tablerow_score_pos));
			TextView oTempTextName = ((TextView)oNewRows.findViewById(R.id.tablerow_score_name));
			TextView oTempTextScore = ((TextView)oNewRows.findViewById(R.id.tablerow_score_value));

			oTempTextPos.setText(String.valueOf(i + 1) + ".");
			oTempTextName.setText(oCursorScores.isAfterLast() ? "" : oCursorScores.getString(oCursorScores.getColumnIndex("scorer_name")));
			oTempTextScore.setText(nf.format(oCursorScores.isAfterLast() ? 0 : oCursorScores.getInt(oCursorScores.getColumnIndex("score"))));

			oMainTable.addView(oNewRows);
			oCursorScores.moveToNext();
		}

		if(mScoreType == 0)
		{
			// Classic fills the format string with colours, width and height, in that order. The
			// other types each use a fixed string.
			String sScoreDescription = getResources().getText(this.getResources().getIdentifier("high_score_detail", "string", this.getPackageName())).toString();
			sScoreDescription = String.format(sScoreDescription, mScoreColors, mScoreWidth, mScoreHeight);
			((TextView)findViewById(R.id.high_score_desc)).setText(sScoreDescription);
		}
		else
			if(mScoreType == 1)
				((TextView)findViewById(R.id.high_score_desc)).setText(R.string.high_score_standard);
			else
				if(mScoreType == 2)
					((TextView)findViewById(R.id.high_score_desc)).setText(R.string.high_score_stamina);
				else
					if(mScoreType == 4)
						((TextView)findViewById(R.id.high_score_desc)).setText(R.string.high_score_stamina_challenge);
					else
						if(mScoreType == 3)
							((TextView)findViewById(R.id.high_score_desc)).setText(R.string.high_score_time_trial);

	}

	private View.OnClickListener onNewGameClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			Intent startBubbleGameActivity = new Intent(HighScores.this, BubbleGame.class);
			Bundle startGameBundle = new Bundle();

			// The new game uses the same rule type that this table shows.
			startGameBundle.putInt("gametype", mScoreType);				
			startBubbleGameActivity.putExtras(startGameBundle);
			startActivityForResult(startBubbleGameActivity, 4574);

			finish();
		}
	};

	private View.OnClickListener onMainMenuClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			Intent startMainMenuActivity = new Intent(HighScores.this, CompleteBubbleBurster.class);
			startActivityForResult(startMainMenuActivity, 4574);
			finish();
		}



	};

	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{		
		switch(resultCode)
		{
		// Passes this result code on to this screen's caller and closes this screen too.
		case 34634:
			setResult(34634);
			finish();
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

}
