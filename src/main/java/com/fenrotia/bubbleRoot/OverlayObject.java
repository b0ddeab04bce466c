/*
 * Maps an overlay's id to its game effect: ids 1, 2 and 3 give score multipliers 2, 3 and 5, id 4
 * adds one life, id 7 gives a time bonus of 10, and other ids give multiplier 1 and nothing else.
 */
package com.fenrotia.bubbleRoot;

import android.content.Context;

public class OverlayObject extends BubbleObject
{
	OverlayObject( int iId, String sBubbleName, Context oContext )
	{
		super(iId, sBubbleName, oContext);

	}

	public int getMultiplier()
	{
		int iMultiplier = 1;
		switch (getId())
		{
		case 1:
			iMultiplier = 2;
			break;
		case 2:
			iMultiplier = 3;
			break;
		case 3:
			iMultiplier = 5;
			break;
		default:
			break;
		}

		return iMultiplier;
	}

	public int getLiveChange()
	{
		int iLiveChange = 0;

		if (getId() == 4)
		{
			iLiveChange = 1;
		}

		return iLiveChange;
	}
	
	public int getTimeBonus()
	{
		int iTimeBonus = 0;
		
		if( getId() == 7 )
		{
			iTimeBonus = 10;
		}
		
		return iTimeBonus;
	}
}
