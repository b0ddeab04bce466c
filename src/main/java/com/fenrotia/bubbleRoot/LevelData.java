/*
 * Holds the settings for one level: grid size and colour count, score and life bonuses, drop
 * timing, and counts of special bubbles. Each value is set through a setter and read through a
 * getter. Grid width, height and colours also keep a minimum and a maximum, and Init picks a
 * random value in that range for each one whose maximum was set. The level number has a separate
 * display counter that starts equal to it and can be moved forward, and the score bonus can be
 * scaled by that displayed number.
 */
package com.fenrotia.bubbleRoot;

import java.util.Random;

public class LevelData
{
	private int		m_iLevelNumber;
	/**
	 * Zero-based counter behind the shown level number; GetLevelNumberDisplay adds one and
	 * SetLevelNumberDisplay subtracts one, so callers always work in one-based numbers.
	 */
	private int 	m_iLevelNumberDisplay;
	private int		m_iScoreBonus;
	private int		m_iGridWidth;
	private int		m_iGridHeight;
	private int		m_iPopulateHeight;
	private int		m_iGridColors;
	private int		m_iLivesBonus;
	private int		m_iDropCount;
	private int		m_iDropGap;
	private boolean	m_bScoreMultiply;
	private boolean	m_bLoopFromHere;
	
	/**
	 * Lower bounds for the random pick in Init; the plain width, height and colour setters write
	 * both the bound and the current value.
	 */
	private int m_iGridWidthMin;
	private int m_iGridHeightMin;
	private int m_iGridColorsMin;
	
	/**
	 * Upper bounds; zero means no range, so Init leaves the matching current value as the plain
	 * setter left it.
	 */
	private int m_iGridWidthMax;
	private int m_iGridHeightMax;
	private int m_iGridColorsMax;
	
	private int		m_iNumMultiply2;
	private int		m_iNumMultiply3;
	private int		m_iNumMultiply5;
	private int		m_iNumAddLives;
	private int		m_iNumMultiColor;
	private int		m_iNumBombs;
	private int		m_iNumClocks;
	
	public LevelData()
	{
		m_iLevelNumber = 0;
		m_iLevelNumberDisplay = 0;
		m_iScoreBonus = 0;
		m_iGridWidth = 0;
		m_iGridHeight = 0;
		m_iPopulateHeight = 0;
		m_iGridColors = 0;
		m_iLivesBonus = 0;
		m_iDropCount = 0;
		m_iDropGap = 0;
		m_bScoreMultiply = false;
		m_bLoopFromHere = false;
		
		m_iGridWidthMin = 0;
		m_iGridHeightMin = 0;
		m_iGridColorsMin = 0;
		
		m_iGridWidthMax = 0;
		m_iGridHeightMax = 0;
		m_iGridColorsMax = 0;
		
		m_iNumMultiply2 = 0;
		m_iNumMultiply3 = 0;
		m_iNumMultiply5 = 0;
		m_iNumAddLives = 0;
		m_iNumMultiColor = 0;
		m_iNumBombs = 0;
		m_iNumClocks = 0;
	}
	
	/**
	 * Picks each ranged value uniformly between min and max inclusive, e.g. min 6 and max 9 gives
	 * 6 + nextInt(4), so 6..9. Call after the min and max setters; max must be at least min,
	 * because nextInt needs a positive bound.
	 */
	public void Init( Random oRandom )
	{
		if( m_iGridWidthMax != 0 )
			m_iGridWidth = m_iGridWidthMin + oRandom.nextInt( ( m_iGridWidthMax - m_iGridWidthMin ) + 1 );
		if( m_iGridHeightMax != 0 )
			m_iGridHeight = m_iGridHeightMin + oRandom.nextInt( ( m_iGridHeightMax - m_iGridHeightMin ) + 1 );
		if( m_iGridColorsMax != 0 )
			m_iGridColors = m_iGridColorsMin + oRandom.nextInt( ( m_iGridColorsMax - m_iGridColorsMin ) + 1 );
	}
	
	public void SetLevelNumber( int iLevelNumber )
	{
		m_iLevelNumber = iLevelNumber;
		m_iLevelNumberDisplay = iLevelNumber;
	}
	public int GetLevelNumber()
	{
		return m_iLevelNumber;
	}
	public void SetDropCount( int iDropCount )
	{
		m_iDropCount = iDropCount;
	}
	public int GetDropCount()
	{
		return m_iDropCount;
	}
	public void SetDropGap( int iDropGap )
	{
		m_iDropGap = iDropGap;
	}
	public int GetDropGap()
	{
		return m_iDropGap;
	}
	
	public void ResetLevelNumberDisplay()
	{
		m_iLevelNumberDisplay = m_iLevelNumber;
	}
	public int GetLevelNumberDisplay()
	{
		return m_iLevelNumberDisplay + 1;
	}
	public void SetLevelNumberDisplay( int iLevelNumber )
	{
		m_iLevelNumberDisplay = iLevelNumber - 1;
	}
	/**
	 * Moves only the shown number forward; the stored level number is untouched, and
	 * ResetLevelNumberDisplay brings the display back to it.
	 */
	public void IncrementLevelCounter()
	{
		m_iLevelNumberDisplay++;
	}

	public void SetScoreBonus( int iScoreBonus )
	{
		m_iScoreBonus = iScoreBonus;
	}
	/**
	 * With multiply on, the bonus is scaled by the one-based display number, not the stored level
	 * number, e.g. bonus 100 with the display counter at 2 gives 100 * 3 = 300.
	 */
	public int GetScoreBonus( int iLevelNumber )
	{
		return ( m_bScoreMultiply ? ( m_iScoreBonus * GetLevelNumberDisplay() ) : m_iScoreBonus );
	}
	
	public void SetLivesBonus( int iLivesBonus )
	{
		m_iLivesBonus = iLivesBonus;
	}
	public int GetLivesBonus()
	{
		return m_iLivesBonus;
	}
	
	/**
	 * Setting the minimum and the current width together means a level with no width_max keeps
	 * this exact width after Init; height and colours work the same way.
	 */
	public void SetGridWidth( int iGridWidth )
	{
		m_iGridWidthMin = iGridWidth;
		m_iGridWidth = iGridWidth;
	}
	public void SetGridWidthMax( int iGridWidth )
	{
		m_iGridWidthMax = iGridWidth;
	}
	public int GetGridWidth()
	{
		return m_iGridWidth;
	}
	public void SetGridHeight( int iGridHeight )
	{
		m_iGridHeightMin = iGridHeight;
		m_iGridHeight = iGridHeight;
	}
	public void SetGridHeightMax( int iGridHeight )
	{
		m_iGridHeightMax = iGridHeight;
	}
	public int GetGridHeight()
	{
		return m_iGridHeight;
	}
	
	public void SetPopulateHeight( int iGridHeight )
	{
		m_iPopulateHeight = iGridHeight;
	}
	public int GetPopulateHeight()
	{
		return m_iPopulateHeight;
	}
	
	public void SetGridColors( int iGridColors )
	{
		m_iGridColorsMin = iGridColors;
		m_iGridColors = iGridColors;
	}
	public void SetGridColorsMax( int iGridColors )
	{
		m_iGridColorsMax = iGridColors;
	}
	public int GetGridColors()
	{
		return m_iGridColors;
	}
	
	public void SetScoreMultiply( boolean bScoreMultiply )
	{
		m_bScoreMultiply = bScoreMultiply;
	}
	public boolean GetScoreMultiply()
	{
		return m_bScoreMultiply;
	}
	
	public void SetDoesLoop( boolean bLoopFromHere )
	{
		m_bLoopFromHere = bLoopFromHere;
	}
	public boolean GetDoesLoop()
	{
		return m_bLoopFromHere;
	}
	
	public void SetMultiply2( int iMultAmount )
	{
		m_iNumMultiply2 = iMultAmount;
	}
	public int GetMultiply2()
	{
		return m_iNumMultiply2;
	}
	
	public void SetMultiply3( int iMultAmount )
	{
		m_iNumMultiply3 = iMultAmount;
	}
	public int GetMultiply3()
	{
		return m_iNumMultiply3;
	}
	
	public void SetMultiply5( int iMultAmount )
	{
		m_iNumMultiply5 = iMultAmount;
	}
	public int GetMultiply5()
	{
		return m_iNumMultiply5;
	}
	
	public void SetAddLives( int iAddLives )
	{
		m_iNumAddLives = iAddLives;
	}
	public int GetAddLives()
	{
		return m_iNumAddLives;
	}
	
	public void SetMultiColor( int iMultiColor )
	{
		m_iNumMultiColor = iMultiColor;
	}
	public int GetMultiColor()
	{
		return m_iNumMultiColor;
	}
	
	public void SetBombCount( int iBombCount )
	{
		m_iNumBombs = iBombCount;
	}
	public int GetBombCount()
	{
		return m_iNumBombs;
	}
	
	public void SetClockCount( int iClockCount )
	{
		m_iNumClocks = iClockCount;
	}
	public int GetClockCount()
	{
		return m_iNumClocks;
	}	
}
