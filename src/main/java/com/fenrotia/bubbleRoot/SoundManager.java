/*
 * Plays short sound effects through a single-stream SoundPool on the music stream, keyed by
 * indexes the caller chooses. initSounds must run first to create the pool, the map and the audio
 * manager. addSound then loads a resource under an index, and playSound or playLoopedSound start
 * it, first stopping that sound's previous stream. SoundState keeps each sound's pool id and last
 * stream id, which stopAllSounds uses to stop everything.
 */
package com.fenrotia.bubbleRoot;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SoundManager
{
	private int								iMaxStreamVolume;

	private HashMap<Integer, SoundState>	mSoundPoolMap;
	private AudioManager					mAudioManager;
	private SoundPool						mSoundPool;
	private Context							mContext;

	public void initSounds( Context theContext )
	{
		mContext = theContext;
		// A maximum of 1 stream means starting any sound can cut off whichever sound is already
		// playing.
		mSoundPool = new SoundPool( 1, AudioManager.STREAM_MUSIC, 0 );
		mSoundPoolMap = new HashMap<Integer, SoundState>();
		mAudioManager = (AudioManager) mContext.getSystemService( Context.AUDIO_SERVICE );
		iMaxStreamVolume = mAudioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
	}

	public void addSound( int Index, int SoundID )
	{
		SoundState oTempSound = new SoundState( mSoundPool.load( mContext, SoundID, 1 ) );
		mSoundPoolMap.put( Index, oTempSound );
	}

	public void playSound( int index )
	{
		// The current volume index of the music stream is passed as is for both channels.
		float streamVolume = mAudioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
		// The index must have been added with addSound; otherwise get returns null and the next
		// line throws.
		SoundState oTempSound = mSoundPoolMap.get( index );

		if( oTempSound.mCurrentStreamID != 0 )
		{
			mSoundPool.stop( oTempSound.mCurrentStreamID );
		}

		// Loop count 0 plays once at rate 1; the returned stream id is kept so the next play of
		// this index or stopAllSounds can stop it.
		oTempSound.mCurrentStreamID = mSoundPool.play( oTempSound.mSoundID, streamVolume, streamVolume, 1, 0, 1f );

		mSoundPoolMap.put( index, oTempSound );
	}

	/**
	 * Loops with count -1 until stopped, and scales volume by the float division on the play line,
	 * e.g. index 7 of max 15 gives about 0.47.
	 */
	public void playLoopedSound( int index )
	{
		float streamVolume = mAudioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
		SoundState oTempSound = mSoundPoolMap.get( index );

		if( oTempSound.mCurrentStreamID != 0 )
		{
			mSoundPool.stop( oTempSound.mCurrentStreamID );
		}

		// Volume as a 0..1 fraction of the stream maximum
		oTempSound.mCurrentStreamID = mSoundPool.play( oTempSound.mSoundID, streamVolume / iMaxStreamVolume, streamVolume / iMaxStreamVolume, 1, -1, 1f );

		mSoundPoolMap.put( index, oTempSound );
	}

	public void stopAllSounds()
	{
		Iterator<Map.Entry<Integer, SoundState>> oSoundIterator = mSoundPoolMap.entrySet().iterator();

		while( oSoundIterator.hasNext() )
		{
			SoundState oTempSoundState = oSoundIterator.next().getValue();
			if( oTempSoundState.mCurrentStreamID != 0 )
			{
				mSoundPool.stop( oTempSoundState.mCurrentStreamID );
				// Resetting to 0 marks the sound idle, so later play calls skip the stop.
				oTempSoundState.mCurrentStreamID = 0;
			}
		}
	}

	public class SoundState
	{
		public int mSoundID;
		/**
		 * 0 means no stream is running for this sound; SoundPool.play also returns 0 when it
		 * fails, so a failed play reads as idle.
		 */
		public int mCurrentStreamID;

		public SoundState( int iNewSoundId )
		{
			mSoundID = iNewSoundId;
			mCurrentStreamID = 0;
		}
	}
}
