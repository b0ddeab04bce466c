package com.fenrotia.bubbleRoot;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Spinner;

/**
 * Classic options. Start saves the chosen colour count and grid size in the settings that
 * GameRules reads for classic games, then starts a classic game with request code 4574. A result
 * of 34634 means "quit" and is passed up the chain.
 */
public class ClassicOptions extends Activity {
	// radio buttons and their colour counts, in the same order
	private static final int[] COLOR_RADIO_IDS = { R.id.radio_three_color, R.id.radio_four_color, R.id.radio_five_color };
	private static final int[] COLOR_COUNTS = { 3, 4, 5 };
	
	// spinner entries (small, normal, large) and their grid sizes
	private static final int[] GRID_WIDTHS = { 8, 12, 16 };
	private static final int[] GRID_HEIGHTS = { 10, 14, 18 };
	
	private RadioGroup mColorGroup;
	private Spinner mGridSpinner;
	
    // onclick action - > save the options and start the classic game
    private View.OnClickListener onStartGameClickListener = new View.OnClickListener() {
    	  public void onClick(View v) {
    		  int iColorIndex = 1;
    		  for (int i = 0; i < COLOR_RADIO_IDS.length; i++) {
    			  if (COLOR_RADIO_IDS[i] == mColorGroup.getCheckedRadioButtonId())
    				  iColorIndex = i;
    		  }
    		  int iGridIndex = mGridSpinner.getSelectedItemPosition();
    		  
    		  SharedPreferences.Editor oEditor = ((BubbleBurstApplication) getApplication()).getEditor();
    		  oEditor.putInt("classic_num_colors", COLOR_COUNTS[iColorIndex]);
    		  oEditor.putInt("classic_grid_x", GRID_WIDTHS[iGridIndex]);
    		  oEditor.putInt("classic_grid_y", GRID_HEIGHTS[iGridIndex]);
    		  oEditor.commit();
    		  
    		  Intent startGameActivity = new Intent(ClassicOptions.this, BubbleGame.class);
    		  Bundle startGameBundle = new Bundle();
    		  startGameBundle.putInt("gametype", 0);
    		  startGameActivity.putExtras(startGameBundle);
    		  startActivityForResult(startGameActivity, 4574);
    	  }
    };
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.classic_options);
        
        mColorGroup = (RadioGroup) findViewById(R.id.radiogroup_colors);
        mGridSpinner = (Spinner) findViewById(R.id.spinner_grid_size);
        
        ArrayAdapter<CharSequence> oGridAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, new CharSequence[] {
        		getText(R.string.grid_size_small), getText(R.string.grid_size_normal), getText(R.string.grid_size_large) });
        oGridAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mGridSpinner.setAdapter(oGridAdapter);
        
        // open on the saved choice, else 4 colours and the normal grid
        SharedPreferences oSettings = ((BubbleBurstApplication) getApplication()).getSettings();
        int iColors = oSettings.getInt("classic_num_colors", 4);
        int iGridX = oSettings.getInt("classic_grid_x", 12);
        
        mColorGroup.check(COLOR_RADIO_IDS[1]);
        for (int i = 0; i < COLOR_COUNTS.length; i++) {
        	if (COLOR_COUNTS[i] == iColors)
        		mColorGroup.check(COLOR_RADIO_IDS[i]);
        }
        
        mGridSpinner.setSelection(1);
        for (int i = 0; i < GRID_WIDTHS.length; i++) {
        	if (GRID_WIDTHS[i] == iGridX)
        		mGridSpinner.setSelection(i);
        }
        
        ((Button) findViewById(R.id.button_start_game)).setOnClickListener(onStartGameClickListener);
    }
    
    // results returner
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	switch (resultCode) {
    	case 34634: // a child asked to quit, so pass it on to our parent and close
    		setResult(34634);
	   		finish();
	    	break;
    	}
    	
		super.onActivityResult(requestCode, resultCode, data);
    }
}
