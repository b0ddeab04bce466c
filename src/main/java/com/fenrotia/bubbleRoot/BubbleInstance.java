package com.fenrotia.bubbleRoot;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A grid bubble measured in grid units, with y counted upward from the screen bottom. Moves change
 * the grid position at once and add an equal offset that draw eases back to zero.
 */
public class BubbleInstance {
	private BubbleObject m_BubbleObject;
	private final int ANIM_DROP_TIME = 200;
	private final int ANIM_SLIDE_TIME = 200;
	private final int ANIM_DIE_TIME = 500;
	
	/**
	 * Pending drop and slide offsets in grid units. Each one decays by elapsed/200 per frame, so
	 * one unit takes 200 ms.
	 */
	float fUnitsDrop = 0, fUnitsSlide = 0, fDeathTime = 0, fShrinkAmount = 0;
	
	private int iTypeId = 0, iActualYPos = 0, iActualXPos = 0, iRadius = 0, iXOffset = 0, iScreenHeight = 0, iSelectedState = 0;
	private Rect oItemBounds;
	private OverlayObject m_OverlayObject;
	
	// constructor of this object
	BubbleInstance(BubbleObject oObjectType, int iRadius) {
		 m_BubbleObject = oObjectType;
		 this.iRadius = iRadius;
		 
		 oItemBounds = new Rect();
		 
		 m_OverlayObject = null;
	}
	
	// what is our object index id
	public int GetObjectId() {
		return m_BubbleObject.getId();
	}
	
	// pointer dealer for the actual image
	public Drawable getImage() {
		return m_BubbleObject.getImage();
	}
	
	// assign the overlay object
	public void AssignOverlay(OverlayObject oOverlay) {
		m_OverlayObject = oOverlay;
	}
	
	// get the overlay object
	public OverlayObject getOverlay() {
		return m_OverlayObject;
	}
	
	// does this object have an overlay?
	public boolean hasOverlay() {
		return (m_OverlayObject != null);
	}
	
	// set the width of our bubble
	public void SetScreenDims(int iRadius, int ScreenHeight, int XOffset) {
		this.iRadius = iRadius;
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
		fUnitsSlide = 0; // never sliding in instant
		updateBounds();
	}
	
	// set the bubble's ypos, so we can change the bubble's drawing pos
	public void SetYPos(int iPos) {
		iActualYPos = iPos;
		fUnitsDrop = 0; // never dropping in instant
		updateBounds();
	}
	
	// is are we moving on a given unit?
	public boolean bIsMoving() {
		return ((fUnitsDrop != 0) || (fUnitsSlide != 0));
	}
	
	// a bubble waiting above the grid drops in from the top to fill the emptiness
	public void triggerBallDrop(int iDroppingBy, int iTotalBalls) {
		// Only a bubble waiting in state 3 falls. It is reset to 0 before dropUnit so that
		// updateBounds switches to the normal bottom-up formula.
		if (getSelected() == 3) {
			// Screen rows left above the grid become extra fall distance. With height 800, radius
			// 50 and 14 balls: (800-700)/50 = 2 units, using integer division.
			fUnitsDrop += (iScreenHeight-(iRadius*iTotalBalls)) / iRadius;
			setSelected(0);
			dropUnit(iDroppingBy);
		}
	}
	
	// drop the object
	public void dropUnit(int iDropAmount) {
		iActualYPos-=iDropAmount;
		fUnitsDrop += iDropAmount;
		updateBounds();
	}
	
	// move the object 1 unit down
	public void dropUnit() {
		dropUnit(1);
	}
	
	// slides the bubble on one square
	public void slideUnit(int iSlideAmount) {
		iActualXPos-=iSlideAmount;
		fUnitsSlide += iSlideAmount;
		updateBounds();	
	}
	
	// get a units y position
	public int GetYPos() { return iActualYPos; }
	
	// get units x position
	public int GetXPos() { return iActualXPos; }
	
	// draw as-is
	public int draw(Canvas oCanvas, double dElapsed, Paint oSelectedPaint) {
		int iReturnValue = 0; // no animation should be processed (unless highlighted, we'll turn below)
		
		if ((fUnitsDrop > 0) || (fUnitsSlide > 0)) {
			// A 50 ms frame removes 0.25 unit of pending drop.
			fUnitsDrop -= dElapsed / ANIM_DROP_TIME;
			if (fUnitsDrop < 0) fUnitsDrop = 0;
			fUnitsSlide -= dElapsed / ANIM_SLIDE_TIME;
			if (fUnitsSlide < 0) fUnitsSlide = 0;
			updateBounds();
		}
		
		if (iSelectedState == 2) {
			// remove death time from fDeathTime (dElapsed) till reaching 0
			fDeathTime -= dElapsed;
			
			// setSelected(2) sets fDeathTime to 500, so shrinking starts on the first frame. With
			// radius 40 and 250 ms left, the shrink is 20 - 20*250/500 = 10 px per side.
			if (fDeathTime < ANIM_DIE_TIME) {
				// set fShrinkAmount by that much (that much being the percent of time till death till ANIM_DIE_TIME
				fShrinkAmount = (iRadius/2) - (((iRadius/2) * fDeathTime) / ANIM_DIE_TIME);
				updateBounds();
			}
		}
		
		// set the bounds of the image, and then draw ourselves and any overlay on top
		getImage().setBounds(oItemBounds);
		getImage().draw(oCanvas);
		if (m_OverlayObject != null) {
			m_OverlayObject.getImage().setBounds(oItemBounds);
			m_OverlayObject.getImage().draw(oCanvas);
		}
		
		// on animation selection..tell them that they must pass a flag back to their events to stop until we're told its all done!
		if (iSelectedState == 1) {
			// we need to highlight ourselves..so we need to PAUSE TIL further notice
			oCanvas.drawRect(oItemBounds, oSelectedPaint);
			oCanvas.save();
			// A return of 1 tells the caller that a highlighted bubble is on screen.
			iReturnValue = 1;
		}
		
		return iReturnValue;
	}
	
	// recompute the drawing bounds from grid position, animation offsets and shrink amount
    public void updateBounds() {
    	// With offset 10, x 3, slide 0.5 and radius 40, left = 10 + 140 = 150.
    	oItemBounds.left = (int) ((iXOffset + ((int) ((iActualXPos + fUnitsSlide) * iRadius))) + fShrinkAmount);
    	oItemBounds.right = (int) ((oItemBounds.left + iRadius) - (2*fShrinkAmount));
    	
    	if (iSelectedState != 3) { // regular bounds as normal
    		oItemBounds.bottom = (int) ((iScreenHeight - ((int) ((iActualYPos + fUnitsDrop) * iRadius))) - fShrinkAmount);
    	}else // waiting above the grid, positioned to fall in from the top
    		oItemBounds.bottom = (int) (iRadius-((int) (fUnitsDrop * iRadius)));
    	
    	oItemBounds.top = (int) ((oItemBounds.bottom - iRadius) + (2*fShrinkAmount));
    }
	
	// simply gets the bounds of where we are
	public Rect getBounds() { return oItemBounds; }
	
	// 0 = idle, 1 = highlighted, 2 = dying (shrinks over ANIM_DIE_TIME), 3 = waiting to drop in from the top
	public int getSelected() { return iSelectedState; }
	
	// a bubble in state 3 is not yet part of the grid
	public boolean isActive() {
		return iSelectedState != 3;
	}
	
	public void setSelected(int iSelected) {
		iSelectedState = iSelected;
		// Only state 3 updates bounds here, because its bottom formula differs. Other states keep
		// their old bounds until the next update.
		if (iSelected == 3) updateBounds(); // bubble is about to fall! so update the positioning...
		
		// on case of death timer, attribute its time end!
		if (iSelectedState == 2) {
			// we need to shrink and fade
			fDeathTime = ANIM_DIE_TIME;
		}
	}
	
}
