/*
 * Sets up app-wide state once per process: a private settings file, the default preferences, the
 * Scoreloop singleton and the manifest meta-data bundle. Activities cast getApplication() to this
 * class to reach the settings, an editor, and the meta-data flags. A meta-data read that fails or
 * finds nothing leaves the bundle null, and every flag then reads false. onTerminate tears the
 * Scoreloop singleton down again.
 */
package com.fenrotia.bubbleRoot;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;

public class BubbleBurstApplication extends Application {
	private Bundle m_oApplicationMetadata = null;
	private final String m_sScoreLoopGameSecret = "YOUR_SCORELOOP_GAME_SECRET";

	SharedPreferences appSettings = null;
	SharedPreferences defaultPreferences;
	
	@Override
    public void onCreate() {
		super.onCreate();
		
		// The file is private to this app. It holds saved-game state such as
		// "savelevel_type", which the main menu reads.
		appSettings = getSharedPreferences("CompleteBubbleBurstSettings", MODE_PRIVATE);
    	defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		initScoreLoop(this);
		
		try {
			// ApplicationInfo.metaData is null when the manifest declares no meta-data, which
			// getMetadataBoolean treats the same as a failed lookup.
			m_oApplicationMetadata = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (Exception e) {
			// metadata stays unavailable; getMetadataBoolean then reports false
		}
        
    }
    
    @Override
    public void onTerminate() {
      super.onTerminate();
      ScoreloopManagerSingleton.destroy();
    }
    
    private void initScoreLoop(final Context oGameContext) {
    	// init has to run before any ScoreloopManagerSingleton.get() call, so this happens in
    	// onCreate, before any activity can use it.
    	ScoreloopManagerSingleton.init(oGameContext, m_sScoreLoopGameSecret);
    	if (!ScoreloopManagerSingleton.get().hasLoadedAchievements()) {
    		ScoreloopManagerSingleton.get().loadAchievements(null);
    	}
    }
    
	public Resources getAppResources() {
		return getResources();
	}
	
	public boolean getMetadataBoolean(String sKey) {
		// A missing key also gives false, so with no "isDev" entry isDevelopment() returns false.
		return (m_oApplicationMetadata != null) ? m_oApplicationMetadata.getBoolean(sKey) : false;
	}
	
	public boolean isDevelopment() {
		return getMetadataBoolean("isDev");
	}
	
	public boolean isPaid() {
		return getMetadataBoolean("isPaid");
	}
	
	public SharedPreferences getSettings() {
		return appSettings;
	}
	
	public SharedPreferences.Editor getEditor() {
		// Each call returns a new Editor, and its changes persist only once the caller commits or
		// applies it. appSettings is null until onCreate has run.
		return appSettings.edit();
	}
	
	public SharedPreferences getDefaultPreferences() {
		return defaultPreferences;
	}
}
