// Stand-in for Scoreloop's profile screen (a game server with sign-in that isn't rebuilt here):
// nobody can sign in, so it says so.
package com.scoreloop.client.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ProfileScreenActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		TextView oText = new TextView(this);
		oText.setText("No player is signed in.");
		setContentView(oText);
	}
}
