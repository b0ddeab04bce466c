/*
 * Main menu activity. Every button starts a child activity for result with the shared request code
 * 4574, and Quit finishes with result 34634. When a child returns 34634, this activity passes the
 * same result up and finishes, so one Quit closes the whole chain of menus. onResume shows
 * Continue only while a saved game type other than 0 is stored. The options menu opens the
 * preferences screen.
 */
package com.fenrotia.bubbleRoot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class CompleteBubbleBurster extends Activity {
	 // onclick action - > continue the saved game
    private View.OnClickListener onContinueGameClickListener = new View.OnClickListener() {
    	  public void onClick(View v) {
    		  Intent startContinueGameActivity = new Intent(CompleteBubbleBurster.this, BubbleGame.class);
    		  Bundle startGameBundle = new Bundle();
    		  startGameBundle.putBoolean("restore", true);
    		  // The stored type defaults to 0 when nothing is saved. onResume hides this button in
    		  // that case, so normally a click only happens when a real type is stored.
    		  startGameBundle.putInt("gametype", ((BubbleBurstApplication) getApplication()).getSettings().getInt("savelevel_type", 0));
    		  startContinueGameActivity.putExtras(startGameBundle);
			  // The request code does not matter on return, because onActivityResult branches only
			  // on resultCode.
			  startActivityForResult(startContinueGameActivity, 4574);
    	  }
    };
    
    // onclick action
    private View.OnClickListener onQuickGameClickListener = new View.OnClickListener() {
    	  public void onClick(View v) {
    		Intent startQuickGameActivity = new Intent(CompleteBubbleBurster.this, BubbleGame.class);
  			// No extras are sent, so unlike Continue there is no "restore" flag or "gametype".
  			startActivityForResult(startQuickGameActivity, 4574);  		
    	  }
    };
    
    // onclick action - > Go to Arcade Game menu
    private View.OnClickListener onArcadeGameClickListener = new View.OnClickListener() {
    	  public void onClick(View v) {
    		  Intent startArcadeMenuActivity = new Intent(CompleteBubbleBurster.this, ArcadeMenu.class);
    		  startActivityForResult(startArcadeMenuActivity, 4574);  		
    	  }
    };
    
    // onclick action - > Go to Configure Classic Options to set up and start the game!
    private View.OnClickListener onClassicGameClickListener = new View.OnClickListener() {
    	  public void onClick(View v) {
    		  Intent startClassicOptionsActivity = new Intent(CompleteBubbleBurster.this, ClassicOptions.class);
    		  startActivityForResult(startClassicOptionsActivity, 4574);
    	  }
    };
    
    // onclick action - > show the scores menu
    private View.OnClickListener onScoreClickListener = new View.OnClickListener() {
    	  public void onClick(View v) {
    		  Intent startScoreMenuActivity = new Intent(CompleteBubbleBurster.this, ScoreMenu.class);
    		  startActivityForResult(startScoreMenuActivity, 4574);
    	  }
    };
    
    // onclick action
    private View.OnClickListener onQuitClickListener = new View.OnClickListener() {
    	  public void onClick(View v) {
    		  // tell the parent we want to take it away!	  
    		setResult(34634);
  			finish();
    	  }
    };
    
    // on-create..hook up the menu buttons
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to contain all six button ids used below, or findViewById returns null
        // and setOnClickListener throws.
        setContentView(R.layout.game_menu);
        
        Button btnStart = (Button) findViewById(R.id.gamemenu_quick_game);
        btnStart.setOnClickListener(onQuickGameClickListener);
        
        Button btnArcadeMenu = (Button) findViewById(R.id.gamemenu_arcade_menu);
        btnArcadeMenu.setOnClickListener(onArcadeGameClickListener);
        
        Button btnClassic = (Button) findViewById(R.id.gamemenu_classic_game);
        btnClassic.setOnClickListener(onClassicGameClickListener);
        
        Button btnContinue = (Button) findViewById(R.id.gamemenu_continue_game);
        btnContinue.setOnClickListener(onContinueGameClickListener);
        
        Button btnScores = (Button) findViewById(R.id.gamemenu_scores);
        btnScores.setOnClickListener(onScoreClickListener);
        
        Button btnQuit = (Button) findViewById(R.id.gamemenu_quit_game);
        btnQuit.setOnClickListener(onQuitClickListener);
    }
    
    protected void onResume() {
    	super.onResume();
    	
    	// check to see the last game played and see if its a valid game to continue
    	int SavedRuleType = ((BubbleBurstApplication) getApplication()).getSettings().getInt("savelevel_type", 0);
    	// 0 means no saved game, either because the key is absent or because 0 was stored. The
    	// check runs on every resume, so the button updates after returning from a game.
    	if (SavedRuleType == 0) {
    		((Button) findViewById(R.id.gamemenu_continue_game)).setVisibility(View.GONE);
    	}else {
    		((Button) findViewById(R.id.gamemenu_continue_game)).setVisibility(View.VISIBLE);
    	}
    }
    
    // Menu constructors
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        // Returning true makes the inflated menu show.
        return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = true;
		
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.preferences:
            Intent settingsActivity = new Intent(this, Preferences.class);
            startActivity(settingsActivity);
            break;
        default:
            // Item ids other than preferences go to the framework, and its answer is returned.
            bRet = super.onOptionsItemSelected(item);
        }
        
        return bRet;
    }
        
    // results returner
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	switch (resultCode) {
    	// Example: Quit pressed in a child menu finishes it with 34634. This activity then sets
    	// 34634 and finishes too, and its own parent gets the same code. Other result codes leave
    	// this menu open.
    	case 34634: // a child asked to quit, so pass it on to our parent and close
    		setResult(34634);
	   		finish();
	    	break;
    	}
    	
		// Runs for every result, including after finish() above.
		super.onActivityResult(requestCode, resultCode, data);
    }
}
