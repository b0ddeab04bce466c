/*
 * Holds the game options in public, mutable fields. getInstance lazily creates one shared object
 * with the constructor's defaults: 12 wide, 14 high, 4 colours, all else 0.
 */
package com.fenrotia.bubbleRoot;

public class GameAttributes {
	private static GameAttributes _UniqueAttribs = null; 

	// game options
	public int mGameType;
	public int mWidth;
	public int mHeight;
	public int mPopulateHeight;
	public int mColors;
	public int mNumMultiplies2;
	public int mNumMultiplies3;
	public int mNumMultiplies5;
	public int mNumAddLives;
	public int mNumMultiColor;
	public int mNumBombs;
	public int mNumClocks;
	public int mNumDrops;
	public int mDropGap;
	
	// an empty set of default game values
	public GameAttributes() {
		mGameType = 0;
		mWidth = 12;
		mHeight = 14;
		mPopulateHeight = 0;
		mColors = 4;
		mNumMultiplies2 = 0;
		mNumMultiplies3 = 0;
		mNumMultiplies5 = 0;
		mNumAddLives = 0;
		mNumMultiColor = 0;
		mNumBombs = 0;
		mNumClocks = 0;
		mNumDrops = 0;
		mDropGap = 0;
	}
	
	/**
	 * Every caller gets the same object, so a field changed by one caller is seen by all later
	 * ones. The public constructor can still make separate instances.
	 */
	public static GameAttributes getInstance() {
		if (_UniqueAttribs == null)
			_UniqueAttribs = new GameAttributes();
		return _UniqueAttribs;
	}
}
