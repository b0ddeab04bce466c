/*
 * Shows help pages held in one ViewFlipper from the help_holder layout and steps through them with
 * two buttons, whose listeners move that one shared flipper a page back or forward.
 */
package com.fenrotia.bubbleRoot;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ViewFlipper;

/**
 * Help pages. Previous and next flip through the four pages, wrapping at either end.
 */
public class HelpView extends Activity {
	private ViewFlipper mFlipper;
	
    private View.OnClickListener onPreviousClickListener = new View.OnClickListener() {
    	  public void onClick(View v) {
    		  mFlipper.showPrevious();
    	  }
    };
    
    private View.OnClickListener onNextClickListener = new View.OnClickListener() {
    	  public void onClick(View v) {
    		  mFlipper.showNext();
    	  }
    };
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_holder);
        
        // Runs after setContentView so the lookup finds the flipper; both listeners use the
        // flipper stored here on every click.
        mFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        
        ((Button) findViewById(R.id.previousButton)).setOnClickListener(onPreviousClickListener);
        ((Button) findViewById(R.id.nextButton)).setOnClickListener(onNextClickListener);
    }
}
