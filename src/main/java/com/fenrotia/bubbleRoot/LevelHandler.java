/*
 * Builds a map of LevelData from an XML document as a SAX handler. startDocument resets the map,
 * the level counter and the text buffer. startElement opens a new LevelData on each level tag,
 * characters gathers element text, and endElement parses that text as an integer and passes it to
 * the matching LevelData setter. When a level element closes, it gets the next number from 0 and
 * is stored under that number, so after parsing getLevels holds the levels keyed in document
 * order.
 */
package com.fenrotia.bubbleRoot;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LevelHandler extends DefaultHandler
{

	private Map<Integer, LevelData> m_Levels;
	private LevelData m_CurrentLevel;
	/**
	 * Number for the next closed level, and also its key in the map.
	 */
	private int m_iCurrentLevel = 0;
	/**
	 * Text seen since the last handled end tag; it is emptied at the end of endElement once a
	 * level exists, so each field's text starts after the previous end tag.
	 */
	private StringBuilder builder;

	public Map<Integer, LevelData> getLevels()
	{
		return this.m_Levels;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException
	{
		super.characters(ch, start, length);
		this.builder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException
	{
		super.endElement(uri, localName, name);
		// Trimming drops the whitespace between tags that characters also appends; non-numeric
		// content makes Integer.valueOf throw NumberFormatException, which propagates out of the
		// handler.
		String tagContent = this.builder.toString().trim();
		// Tags that close before the first level element has opened are ignored here.
		if (this.m_CurrentLevel != null)
		{
			if (localName.equalsIgnoreCase("bonus"))
			{
				m_CurrentLevel.SetScoreBonus(Integer.valueOf(tagContent));
			} else if (localName.equalsIgnoreCase("width"))
			{
				m_CurrentLevel.SetGridWidth(Integer.valueOf(tagContent));
			} else if (localName.equalsIgnoreCase("height"))
			{
				m_CurrentLevel.SetGridHeight(Integer.valueOf(tagContent));
			} else if( localName.equalsIgnoreCase( "pop_height" ) )
			{
				m_CurrentLevel.SetPopulateHeight( Integer.valueOf( tagContent ) );
			} else if (localName.equalsIgnoreCase("colors"))
			{
				m_CurrentLevel.SetGridColors(Integer.valueOf(tagContent));
			} else if (localName.equalsIgnoreCase("lives"))
			{
				m_CurrentLevel.SetLivesBonus(Integer.valueOf(tagContent));
			} else if (localName.equalsIgnoreCase("mult2"))
			{
				m_CurrentLevel.SetMultiply2( Integer.valueOf( tagContent ) );
			} else if (localName.equalsIgnoreCase("mult3"))
			{
				m_CurrentLevel.SetMultiply3( Integer.valueOf( tagContent ) );
			} else if (localName.equalsIgnoreCase("mult5"))
			{
				m_CurrentLevel.SetMultiply5( Integer.valueOf( tagContent ) );	
			} else if (localName.equalsIgnoreCase("addlive"))
			{
				m_CurrentLevel.SetAddLives( Integer.valueOf( tagContent ) );
			} else if (localName.equalsIgnoreCase("multicol"))
			{
				m_CurrentLevel.SetMultiColor( Integer.valueOf( tagContent ) );
			} else if( localName.equalsIgnoreCase( "clock" ) )
			{
				m_CurrentLevel.SetClockCount( Integer.valueOf( tagContent ) );
			} else if( localName.equalsIgnoreCase( "drops" ) )
			{
				m_CurrentLevel.SetDropCount( Integer.valueOf( tagContent ) );
			} else if( localName.equalsIgnoreCase( "drop_gap" ) )
			{
				m_CurrentLevel.SetDropGap( Integer.valueOf( tagContent ) );
			} else if (localName.equalsIgnoreCase("width_max"))
			{
				m_CurrentLevel.SetGridWidthMax(Integer.valueOf(tagContent));
			} else if (localName.equalsIgnoreCase("height_max"))
			{
				m_CurrentLevel.SetGridHeightMax(Integer.valueOf(tagContent));
			} else if (localName.equalsIgnoreCase("colors_max"))
			{
				m_CurrentLevel.SetGridColorsMax(Integer.valueOf(tagContent));
			} else if( localName.equalsIgnoreCase( "bomb" ) )
			{
				m_CurrentLevel.SetBombCount( Integer.valueOf( tagContent ) );
			} else if (localName.equalsIgnoreCase("bonus_multiply"))
			{
				// Only the value 1 turns the flag on; any other number, including 0 or 2, turns it
				// off.
				m_CurrentLevel.SetScoreMultiply((Integer.valueOf(tagContent) == 1));
			} else if( localName.equalsIgnoreCase( "loop_from" ) )
			{
				m_CurrentLevel.SetDoesLoop( (Integer.valueOf(tagContent) == 1));
			} else if( localName.equalsIgnoreCase( "level" ) )
			{
				// Levels are numbered by the order in which they close, starting at 0, not by any
				// number in the XML.
				m_CurrentLevel.SetLevelNumber(m_iCurrentLevel);
				m_Levels.put(m_CurrentLevel.GetLevelNumber(), m_CurrentLevel);
				m_iCurrentLevel++;
			}

			builder.setLength(0);
		}
	}

	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
		// A fresh map and level count for each parse, so levels from an earlier document are not
		// kept and the new ones are numbered from 0.
		this.m_Levels = new HashMap<Integer, LevelData>();
		this.m_iCurrentLevel = 0;
		this.builder = new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, name, attributes);
		// Each level tag, in any letter case, starts a fresh LevelData that the following field
		// tags fill.
		if( localName.equalsIgnoreCase( "level" ) )
		{
			this.m_CurrentLevel = new LevelData();
		}
	}
	
}
