/*
 * Activity that opens Scoreloop UI screens: local and global leaderboards, achievements and the
 * player profile, each started as a new activity. onCreate maps the incoming score_type extra to a
 * leaderboard mode kept in a field, which the two leaderboard listeners pass on as the mode extra.
 * A submit listener uploads local scores when a network connection is present and shows a toast
 * for either outcome. A particular result code returned by a child activity is passed back to this
 * activity's caller.
 */
package com.fenrotia.bubbleRoot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.scoreloop.client.android.ui.AchievementsScreenActivity;
import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;
import com.scoreloop.client.android.ui.ProfileScreenActivity;
import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;

public class ScoreMenu extends Activity
{

	/**
	 * Leaderboard mode chosen once in onCreate; the listeners read it when clicked, not when they
	 * are created.
	 */
	private int	m_iCurrentScoreLoopMode;
	
	private OnClickListener onLocalScoresClickListener	= new OnClickListener()
														{
															@Override
															public void onClick( View v )
															{
																Intent startLeaderboardActivity = new Intent( ScoreMenu.this, LeaderboardsScreenActivity.class );
																startLeaderboardActivity.putExtra( "mode", m_iCurrentScoreLoopMode );
																// The only difference from the global listener is
																// this leaderboard extra of 3.
																startLeaderboardActivity.putExtra( "leaderboard", 3 );
																startActivity( startLeaderboardActivity );
															}
														};

	private OnClickListener onSubmitScoresClickListener	= new OnClickListener()
														{
															@Override
															public void onClick( View v )
															{
																ConnectivityManager cm = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
																NetworkInfo ni = cm.getActiveNetworkInfo();
																// A null NetworkInfo means no active network, so it
																// counts as not connected.
																boolean isConnected = ( ni != null && ni.isConnected() );		
																if( !isConnected )
																{
																	// The message is looked up by resource name in the
																	// named package instead of through R, so the name
																	// and package must match the packaged resources.
																	CharSequence csScoreNotConnectedMessage = getResources().getText( getResources().getIdentifier( "scores_not_connected", "string", "com.fenrotia.simon" ) );
																	Toast oNotConnectedToast = Toast.makeText( getApplicationContext(), csScoreNotConnectedMessage, Toast.LENGTH_SHORT );
																	oNotConnectedToast.show();
																}
																else
																{
																	// The Runnable is handed to submitLocalScores and
																	// shows the submitted message when it is called
																	// back.
																	ScoreloopManagerSingleton.get().submitLocalScores( new Runnable()
																	{
																		@Override
																		public void run()
																    	{
																			CharSequence csScoreSubmittedMessage = getResources().getText( getResources().getIdentifier( "scores_submitted", "string", "com.fenrotia.simon" ) );
																			Toast oScoresSubmittedToast = Toast.makeText( getApplicationContext(), csScoreSubmittedMessage, Toast.LENGTH_SHORT );
																			oScoresSubmittedToast.show();
																    	}
																	} );
																}
															}
														};

	private OnClickListener onGlobalScoresClickListener	= new OnClickListener()
														{
															@Override
															public void onClick( View v )
															{
																Intent startLeaderboardActivity = new Intent( ScoreMenu.this, LeaderboardsScreenActivity.class );
																startLeaderboardActivity.putExtra( "mode", m_iCurrentScoreLoopMode );
																startActivity( startLeaderboardActivity );
															}
														};

	private OnClickListener onAchievementsGameClickListener	= new OnClickListener()
															{
																@Override
																public void onClick( View v )
																{
																	startActivity( new Intent( ScoreMenu.this, AchievementsScreenActivity.class ) );
																}
															};

	private OnClickListener onScoreProfileClickListener	= new OnClickListener()
														{
															@Override
															public void onClick( View v )
															{
																startActivity( new Intent( ScoreMenu.this, ProfileScreenActivity.class ) );
															}
														};

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		Bundle extras = getIntent().getExtras();
		
		// Without extras the id stays 1; with extras but no score_type key, getInt gives 0.
		int iGameId = 1;
		if( extras != null )
			iGameId = extras.getInt( "score_type" );
		
		m_iCurrentScoreLoopMode = 0;
		
		// Ids 4, 2, 3, 0 and 5 map to modes 1, 2, 3, 4 and 5; any other id, including the default
		// 1, leaves mode 0.
		if( iGameId == 4 )
			m_iCurrentScoreLoopMode = 1;
		else if( iGameId == 2 )
			m_iCurrentScoreLoopMode = 2;
		else if( iGameId == 3 )
			m_iCurrentScoreLoopMode = 3;
		else if( iGameId == 0 )
			m_iCurrentScoreLoopMode = 4;
		else if( iGameId == 5 )
			m_iCurrentScoreLoopMode = 5;
		
		// The layout must contain these four button ids; a missing one makes findViewById return
		// null and the setOnClickListener call throw.
		setContentView( R.layout.score_menu );
		( (Button) findViewById( R.id.button_score_local ) ).setOnClickListener( onLocalScoresClickListener );
		( (Button) findViewById( R.id.button_score_global ) ).setOnClickListener( onGlobalScoresClickListener );
		( (Button) findViewById( R.id.button_score_achievements ) ).setOnClickListener( onAchievementsGameClickListener );		
		( (Button) findViewById( R.id.button_score_profile ) ).setOnClickListener( onScoreProfileClickListener );
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Matched on the result code, not the request code, so any child activity returning 34634
		// closes this menu; all other codes go straight to the superclass.
		switch( resultCode )
		{
			case 34634:
				// Pass the end-game result on and close this menu
				setResult( 34634 );
				finish();
			break;
		}
	
		super.onActivityResult( requestCode, resultCode, data );
	}
}
