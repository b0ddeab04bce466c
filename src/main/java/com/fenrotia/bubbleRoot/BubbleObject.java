/*
 * Pairs a numeric id with a drawable found by the name "bubble_" plus sBubbleName. If no such
 * drawable exists, getIdentifier gives 0 and getDrawable throws.
 */
package com.fenrotia.bubbleRoot;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class BubbleObject {
	private int m_iId = 0;
	private Drawable m_Image;
	
	// constructor that handles our image
	BubbleObject(int iId, String sBubbleName, Context oContext) {
		 m_iId = iId;
		 m_Image = oContext.getResources().getDrawable(oContext.getResources().getIdentifier("bubble_" + sBubbleName, "drawable", oContext.getPackageName()));
	}
	
	public int getId() {
		return m_iId;
	}
	
	public Drawable getImage() {
		return m_Image;
	}
}
