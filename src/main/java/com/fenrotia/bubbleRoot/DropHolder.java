package com.fenrotia.bubbleRoot;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A highlight marker in the top row. Only x is used, and y never affects its bounds.
 */
public class DropHolder {
	private BubbleObject m_BubbleObject;
	
	private int iActualYPos = 0, iActualXPos = 0, iWidth = 0, iXOffset = 0, iScreenHeight = 0;
	private Rect oItemBounds;
	
	// constructor of this object
	DropHolder(BubbleObject oObjectType, int iWidth) {
		 m_BubbleObject = oObjectType;
		 this.iWidth = iWidth;
		 oItemBounds = new Rect();
	}
	
	// what is our object index id
	public int GetObjectId() {
		return m_BubbleObject.getId();
	}
	
	// pointer dealer for the actual image
	public Drawable getImage() {
		return m_BubbleObject.getImage();
	}
		
	// set the width/height of our bubble
	public void SetScreenDims(int iWidth, int ScreenHeight, int XOffset) {
		this.iWidth = iWidth;
		iScreenHeight = ScreenHeight;
		iXOffset = XOffset;
		updateBounds();
	}
	
	// change the xoffset for moving the grid ever to the left to start removing the edge bubbles
	public void SetXOffset(int XOffset) {
		iXOffset = XOffset;
		updateBounds();
	}
	
	// set the bubble's xpos, so we can change the bubble's drawing pos
	public void SetXPos(int iPos) {
		iActualXPos = iPos;
		updateBounds();
	}

	// get a units y position
	public int GetYPos() { return iActualYPos; }
	
	// get units x position
	public int GetXPos() { return iActualXPos; }
	
	// draw the highlight rectangle at our bounds
	public int draw(Canvas oCanvas, Paint oSelectedPaint) {
		int iReturnValue = 0;
		
		// draw only sets the image bounds and paints the highlight. The image itself appears only
		// in drawPostDrop.
		getImage().setBounds(oItemBounds);
		oCanvas.drawRect(oItemBounds, oSelectedPaint); // always highlight bubble

		return iReturnValue;
	}
	
	// drop the item once replacement bubble is dropped
	public int drawPostDrop(Canvas oCanvas, Paint oSelectedPaint) {
		int iReturnValue = 0;
		
		getImage().setBounds(oItemBounds);
		getImage().draw(oCanvas);

		return iReturnValue;
	}

	// recompute the drawing bounds in the top row
    public void updateBounds() {
    	// With offset 10, x 2 and width 40, the marker spans left 90 to right 130.
    	oItemBounds.left = iXOffset+(iActualXPos * iWidth);
    	oItemBounds.right = oItemBounds.left + iWidth;

    	// Fixed one width down, so top is always 0 whatever iScreenHeight is.
    	oItemBounds.bottom = iWidth;
    	
    	oItemBounds.top = oItemBounds.bottom - iWidth;
    }
	
	// simply gets the bounds of where we are
	public Rect getBounds() { return oItemBounds; }
	
}
