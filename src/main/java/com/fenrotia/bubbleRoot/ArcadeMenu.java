package com.fenrotia.bubbleRoot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Arcade menu. Each button starts a game of one arcade rule type (see GameRules) with request code
 * 4574, and a result of 34634 means "quit" and is passed up the chain.
 */
public class ArcadeMenu extends Activity {
    // starts a game of the given rule type
    private void startGame(int iGameType) {
    	Intent startGameActivity = new Intent(ArcadeMenu.this, BubbleGame.class);
    	Bundle startGameBundle = new Bundle();
    	startGameBundle.putInt("gametype", iGameType);
    	startGameActivity.putExtras(startGameBundle);
    	startActivityForResult(startGameActivity, 4574);
    }
    
    // binds a button to the rule type that it starts
    private void bindGameButton(int iButtonId, final int iGameType) {
    	((Button) findViewById(iButtonId)).setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			startGame(iGameType);
    		}
    	});
    }
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.arcade_menu);
        
        bindGameButton(R.id.button_arcade_standard, 1);
        bindGameButton(R.id.button_arcade_stamina, 2);
        bindGameButton(R.id.button_arcade_stamina_challenge, 4);
        bindGameButton(R.id.button_arcade_time_trial, 3);
        bindGameButton(R.id.button_arcade_drop_bubble, 5);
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
