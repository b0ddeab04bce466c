package com.fenrotia.bubbleRoot;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

class BurstView extends SurfaceView implements SurfaceHolder.Callback {

	public static final int MAX_COLORS = 5;
	
	class BurstThread extends Thread {

		// Game state: 
		public int m_iCurrentBubbleState;		//0 - No Selection, 1 - Selection, 2 - Confirmed
		private static final int GAME_STATE_WAITING = 0;
		private static final int GAME_STATE_PLAYING = 1;
		private static final int GAME_STATE_LEVELS = 2;
		private int m_iGameState;
		
		private Random oRandom;
		
		private static final String KEY_CURRENT_TIME = "m_dCurrentTime";
		private static final String KEY_GAME_TYPE = "m_iGameType";
		private static final String KEY_DROPS_DONE = "m_iDropsDone";
		private static final String KEY_ANIM_TIME_REMAINING = "m_dAnimTimeRemaining";
		private static final String KEY_COLORS = "m_iCurColorCount";
		private static final String KEY_OFFSET_MOVE = "m_fOffsetMove";
		private static final String KEY_SCORE = "m_iScore";
		private static final String KEY_MODE = "m_Mode";
		private static final String KEY_GRID_WIDTH = "m_GridWidth";
		private static final String KEY_GRID_HEIGHT = "m_GridHeight";
		private static final String KEY_GRID_COLUMNS_LEFT = "m_GridColumnsLeft";
		private static final String KEY_X_OFFSET = "m_GridXOffset";
		private static final String KEY_Y_OFFSET = "m_GridYOffset";
		private static final String KEY_BALL_RADIUS = "m_ballRadius";
		private static final String KEY_GAME_STATE = "m_iGameState";
		
		public static final int BUBBLE_ANIM_TIME = 200;
		public static final  int BUBBLE_SLIDE_TIME = 500;
		
		public static final int STATE_LOSE = 1;
		public static final int STATE_PAUSE = 2;
		public static final int STATE_RUNNING = 3;
		public static final int STATE_WIN = 4;
		public static final int STATE_READY = 5;
		
		/*
		 * Game Type:
		 * 5 - Dropping
		 */
		public int m_iGameType;
		
		private GameAttributes oAttributes;
		
		private double m_fOffsetMove;				//Move columns 
		
		private int m_iCurrentSelectedCount;		//Current Number of Selected Icon
		private double m_dCurrentTime;
		private int m_iDropsDone;
		/*
		 * Drop Selection State:
		 * 0 - Off
		 * 1 - On, Awaiting Confirmation to Drop
		 */
		private int m_iDropSelectState;
		
		private int m_iCurrentScore;
		public int m_iCurColorCount = 4;
		private Map<Integer,BubbleInstance> m_GridLayout = null;
		private List<DropHolder> m_DropHolders = null;
		private long m_LastTime;
		private int mTestIdea = 0;
		private double m_dAnimTimeRemaining;
		
		private int m_GridWidth;			//In Cells
		private int m_GridHeight;			//In Cells
		private int m_GridColumnsLeft;			//In Cells
		private double m_GridXOffset = 0;
		private int m_GridYOffset = 0;
		private int m_ballRadius = 10;
		
		//Save Game State for Undo
		private Bundle m_UndoState = null;
		
		/** Handle to the surface manager object we interact with */
        private SurfaceHolder m_SurfaceHolder;

        /** Message handler used by thread to interact with TextView */
        private Handler m_Handler;
        
        /**
         * Background image of the board
         */
        private Bitmap m_oBackgroundImage;
        
        private Bitmap m_oDropHolderBackground;
        private Bitmap m_oDropLeftArrow;
        private Bitmap m_oDropRightArrow;
        
        /**
         * The state of the game. One of READY, RUNNING, PAUSE, LOSE, or WIN
         */
        private int m_Mode;
        
        private int m_iLastScoreX = 0;
        private int m_iLastScoreY = 0;
		
        private int m_iCanvasHeight = 1;
        private int m_iCanvasWidth = 1;
		
        /** Used to signal the thread whether it should be running or not. */
        private boolean m_Run;

        private Paint m_ScorePaint;
        private Paint m_ScoreStrokePaint;
        private Paint m_SelectedPaint;
        private Paint m_SelectedFailPaint;
        private Paint m_DropPaint;
        private Paint m_DropSelectedPaint;
        private Paint m_MaxHeightLinePaint;
        
		/**
		 * Create game thread
		 * 
		 * @param surfaceHolder surface holder
		 * @param context context
		 * @param handler message handler
		 */
		public BurstThread(SurfaceHolder surfaceHolder, Context context, Handler handler) {
			// Get handle to some important objects
			m_SurfaceHolder = surfaceHolder;
			m_Handler = handler;
			// m_Context belongs to BurstView and is assigned only here, so surfaceCreated relies
			// on an earlier thread having been built.
			m_Context = context;

			oAttributes = new GameAttributes();
			
            Resources res = context.getResources();
            // cache handles to our key sprites & other drawables
            m_oBackgroundImage = BitmapFactory.decodeResource(res, R.drawable.background_image);
            m_oDropHolderBackground = BitmapFactory.decodeResource(res, R.drawable.bubble_drop_holder_background);
            m_oDropLeftArrow = BitmapFactory.decodeResource(res, R.drawable.left_screen_arrow);
            m_oDropRightArrow = BitmapFactory.decodeResource(res, R.drawable.right_screen_arrow);
            
            oRandom = new Random();
			
			if(m_GridLayout == null) {
				m_GridLayout = new HashMap<Integer,BubbleInstance>();
			}
			if(m_DropHolders == null) {
				m_DropHolders = new ArrayList<DropHolder>();
			}
			if(m_UndoState == null) {
				m_UndoState = new Bundle();
			}

			setGameAttribs(GameAttributes.getInstance());

			m_ScorePaint = new Paint();
			m_ScorePaint.setAntiAlias(true);
			m_ScorePaint.setARGB(255, 220, 220, 220);
			m_ScorePaint.setTypeface(Typeface.DEFAULT_BOLD);
			m_ScorePaint.setTextSize(50.0f);
			m_ScorePaint.setTextAlign(Paint.Align.CENTER);

			m_ScoreStrokePaint = new Paint();
			m_ScoreStrokePaint.setAntiAlias(true);
			m_ScoreStrokePaint.setARGB(255, 0, 0, 0);
			m_ScoreStrokePaint.setTextAlign(Paint.Align.CENTER);
			m_ScoreStrokePaint.setTextSize(50.0f);
			m_ScoreStrokePaint.setTypeface(Typeface.DEFAULT_BOLD);
			m_ScoreStrokePaint.setStyle(Paint.Style.STROKE);
			m_ScoreStrokePaint.setStrokeWidth(2.0f);
			
			m_SelectedPaint = new Paint();
			m_SelectedPaint.setAntiAlias(true);
			m_SelectedPaint.setARGB(80, 30, 114, 60);
			
			m_SelectedFailPaint = new Paint();
			m_SelectedFailPaint.setAntiAlias(true);
			m_SelectedFailPaint.setARGB(80, 183, 0, 64);
			
			m_DropPaint = new Paint();
			m_DropPaint.setAntiAlias(true);
			m_DropPaint.setARGB(255, 219, 235, 255);
			
			m_DropSelectedPaint = new Paint();
			m_DropSelectedPaint.setAntiAlias(true);
			m_DropSelectedPaint.setARGB(80, 50, 150, 50);
			
			m_MaxHeightLinePaint = new Paint();
			m_MaxHeightLinePaint.setAntiAlias(true);
			m_MaxHeightLinePaint.setARGB(255, 190, 0, 0);
			m_MaxHeightLinePaint.setStyle(Paint.Style.STROKE);
			m_MaxHeightLinePaint.setStrokeWidth(1.0f);
			m_MaxHeightLinePaint.setPathEffect(new DashPathEffect(new float[] {2,2}, 0));

			
		}
		
		/**
		 * Set the game attributes
		 */
		public void setGameAttribs(GameAttributes oNewAttributes) {
			oAttributes = oNewAttributes;
			m_iGameType = oAttributes.mGameType;
			m_GridWidth = oAttributes.mWidth;
			m_GridHeight = oAttributes.mHeight;
			m_iCurColorCount = oAttributes.mColors;
			
			m_GridColumnsLeft = m_GridWidth;
			
			clearGame();
			refreshScreenDims();
		}
		
		/*
		 * Gets the position on the lookup table using the coords
		 */
		public int getBubbleIndex(int iX, int iY) {
			// Row-major index with row 0 at the bottom: width 10 and (3, 2) give 23. Out-of-range
			// coordinates give -1, which callers get back as an empty cell at the grid edge.
			if(iX >= 0 && iY >= 0 && iX < m_GridWidth && iY < m_GridHeight) {
				return (m_GridWidth * iY) + iX;
			}
			return -1;
		}
		
		/**
		 * Set the game random number generator to the given instance
		 * 
		 * @param oNewRandom Random instance to use for random number generation
		 */
		public void setRandom(Random oNewRandom) {
			oRandom = oNewRandom;
		}
		
		/**
		 * Clear out all the balls and reset pointers
		 */
		public void clearGame() {
			synchronized (m_SurfaceHolder) {
				m_fOffsetMove = 0;
				
				// -1 is the reset value: the handler sets the score to 0 instead of adding.
				updateScore(-1);
				
				m_GridLayout.clear();
				m_DropHolders.clear();
				
				m_dCurrentTime = 0;
				m_iDropsDone = 0;
				m_iDropSelectState = 0;
				
				m_iGameState = GAME_STATE_WAITING;

				m_GridColumnsLeft = m_GridWidth;
		        // These offsets use the current cell size. setGameAttribs follows clearGame with
		        // refreshScreenDims, which recomputes both.
		        m_GridXOffset = Math.floor((m_iCanvasWidth - (m_ballRadius * m_GridColumnsLeft)) / 2);
		        m_GridYOffset = (int)Math.floor((m_iCanvasHeight - (m_ballRadius * m_GridHeight)) / 2);
			}		

		}
		
		/**
		 * Starts the game, setting parameters for the current difficulty.
		 */
		public void startGame() {
			synchronized (m_SurfaceHolder) {
				
				//Clear all balls and reset pointers and counters
				clearGame();
				
				int iUseHeight; 
				if(oAttributes.mPopulateHeight > 0) {
					iUseHeight = oAttributes.mPopulateHeight;
				} else {
					iUseHeight = m_GridHeight;
				}
								
				//Create all balls
				int iTotalBallsForRandom = m_GridWidth * m_GridHeight;
				for (int i = 0; i < m_GridWidth; i++) {
					for (int j = 0; j < iUseHeight; j++) {
						
						int iUseJPos = j;
						
						int iCurColor = getBallColor(iTotalBallsForRandom);
						BubbleInstance oBubbleInstance = 
							new BubbleInstance(m_aColorImages.get(iCurColor), m_ballRadius);
												
						//7 - Multicolour
						int iCurOverlay = getOverlay(iCurColor == 7, iTotalBallsForRandom);
						if(iCurOverlay != 0) {
							oBubbleInstance.AssignOverlay(m_aOverlayObjects.get(iCurOverlay));
						}
						
						//Top row of a dropping game sits in the drop holders
						if(m_iGameType == 5 && j == iUseHeight - 1) {
							iUseJPos = m_GridHeight - 1;
							
							DropHolder oDropHolderInstance = new DropHolder(m_aOverlayObjects.get(8), m_ballRadius);
							oDropHolderInstance.SetScreenDims(m_ballRadius, m_iCanvasHeight, (int)m_GridXOffset);
							oDropHolderInstance.SetXPos(i);
							m_DropHolders.add(oDropHolderInstance);
							
							oBubbleInstance.setSelected(3);
						}
						
						oBubbleInstance.SetScreenDims(m_ballRadius, m_iCanvasHeight, (int)m_GridXOffset);
						oBubbleInstance.SetYPos(iUseJPos);
						oBubbleInstance.SetXPos(i);
						
						m_GridLayout.put(getBubbleIndex(i, iUseJPos), oBubbleInstance);	
					}
				}
				// Resetting the clock keeps the first frame's elapsed time short.
				m_LastTime = System.currentTimeMillis();
				mTestIdea = 99;
				setState(STATE_RUNNING);
				m_iGameState = GAME_STATE_PLAYING;

				if(m_iGameType == 5)
				{
					// The first drop waits at least 30 s whatever mDropGap says; later drops use
					// mDropGap alone.
					m_dCurrentTime = (Math.max(oAttributes.mDropGap,30))*1000;
				}
				
				SendGameState(false, false, null);
				
				m_iCurrentSelectedCount = 0;
				
			}
		}
		
		/*
		 * Gets a random ball color index
		 */
		private int getBallColor(int iTotalBalls) {
			int iColor;
			// Each bubble is drawn independently, becoming multicolour with chance mNumMultiColor
			// / iTotalBalls, so the count per board is an expectation; 3 in 120 cells is 2.5% per
			// bubble. iTotalBalls must be above 0. m_iCurColorCount must be at least 1 and at most
			// 7, so plain colours never reach index 7.
			if(oAttributes.mNumMultiColor > 0 && oAttributes.mNumMultiColor > oRandom.nextInt(iTotalBalls)) {
				iColor = 7; //Multicolour
			} else {
				iColor = oRandom.nextInt(m_iCurColorCount);
			}	
			return iColor;
		}
		
		/*
		 * Gets a random overlay id, 0 for none
		 */
		private int getOverlay(boolean bIsMulti, int iTotalBalls) {
			int iOverlay = 0;
			// Overlays are tried in order and the first hit wins, so earlier kinds shadow later
			// ones. Multicolour bubbles never get a bomb or a clock.
			if(oAttributes.mNumMultiplies2 > 0 && oAttributes.mNumMultiplies2 > oRandom.nextInt(iTotalBalls)) {
				iOverlay = 1; //Multiply by 2
			} else if(oAttributes.mNumMultiplies3 > 0 && oAttributes.mNumMultiplies3 > oRandom.nextInt(iTotalBalls)) {
				iOverlay = 2; //Multiply by 3
			} else if(oAttributes.mNumMultiplies5 > 0 && oAttributes.mNumMultiplies5 > oRandom.nextInt(iTotalBalls)) {
				iOverlay = 3; //Multiply by 5
			} else if(oAttributes.mNumAddLives > 0 && oAttributes.mNumAddLives > oRandom.nextInt(iTotalBalls)) {
				iOverlay = 4; //Add life
			} else if(oAttributes.mNumBombs > 0 && oAttributes.mNumBombs > oRandom.nextInt(iTotalBalls) && !bIsMulti) {
				iOverlay = 6; //Bomb
			} else if(oAttributes.mNumClocks > 0 && oAttributes.mNumClocks > oRandom.nextInt(iTotalBalls) && !bIsMulti) {
				iOverlay = 7; //Clock
			}
			return iOverlay;
		}
		
		/**
		 * Pauses the physics update & animation.
		 */
		public void pause() {
			synchronized (m_SurfaceHolder) {
				if (m_Mode == STATE_RUNNING) {
					setState(STATE_PAUSE);
				}
			}
		}

		/**
		 * Restores game state from the indicated Bundle. Typically called when
		 * the Activity is being restored after having been previously 
		 * destroyed.
		 * 
		 * @param savedState Bundle containing the game state
		 */
		public synchronized void restoreState(Bundle savedState) {
			synchronized (m_SurfaceHolder) {
				// Pausing first posts the pause text; m_Mode is then overwritten by the saved
				// mode.
				setState(STATE_PAUSE);

				m_dCurrentTime = savedState.getDouble(KEY_CURRENT_TIME);
				m_iDropsDone = savedState.getInt(KEY_DROPS_DONE);
				m_iCurColorCount = savedState.getInt(KEY_COLORS);
				m_dAnimTimeRemaining = savedState.getDouble(KEY_ANIM_TIME_REMAINING);	
				// Selections and fades are not restored, so no confirmed group is left waiting.
				m_iCurrentBubbleState = 0;
				m_fOffsetMove = savedState.getDouble(KEY_OFFSET_MOVE);
				m_GridWidth = savedState.getInt(KEY_GRID_WIDTH);
				m_GridHeight = savedState.getInt(KEY_GRID_HEIGHT);
				m_GridColumnsLeft = savedState.getInt(KEY_GRID_COLUMNS_LEFT);
				m_GridXOffset = savedState.getDouble(KEY_X_OFFSET);
				m_GridYOffset = savedState.getInt(KEY_Y_OFFSET);
				m_ballRadius = savedState.getInt(KEY_BALL_RADIUS);
				m_Mode = savedState.getInt(KEY_MODE);
				m_iGameState = savedState.getInt(KEY_GAME_STATE);
				m_iGameType = savedState.getInt(KEY_GAME_TYPE);

				updateScore(-1);
				updateScore(savedState.getInt(KEY_SCORE));
				
				// The five lists are parallel: entry i in each describes one bubble.
				ArrayList<Integer> oTempXCoord = savedState.getIntegerArrayList("xcoord");
				ArrayList<Integer> oTempYCoord = savedState.getIntegerArrayList("ycoord");
				ArrayList<Integer> oTempColId = savedState.getIntegerArrayList("colid");
				ArrayList<Integer> oTempOverlayId = savedState.getIntegerArrayList("overlay");
				ArrayList<Integer> oTempSelectState = savedState.getIntegerArrayList("selected");
				
				m_DropHolders.clear();
				if(m_iGameType == 5) {
					for(int j = 0; j < m_GridWidth; j++) {
						DropHolder oDropHolderInstance = new DropHolder(m_aOverlayObjects.get(8), m_ballRadius);
						oDropHolderInstance.SetXPos(j);
						m_DropHolders.add(oDropHolderInstance);
					}
				}
					
				m_GridLayout.clear();
				for (int i = 0; i < oTempColId.size(); i++) {

					BubbleInstance oTempBubble = 
						new BubbleInstance(m_aColorImages.get(oTempColId.get(i)), m_ballRadius);			
					
					int iX = oTempXCoord.get(i);
					int iY = oTempYCoord.get(i);
					
					oTempBubble.SetXPos(iX);
					oTempBubble.SetYPos(iY);
					
					// Only state 3 survives a restore. Selections and fades come back cleared, and
					// overlay id 0 means none.
					if(oTempSelectState.get(i) == 3) {
						oTempBubble.setSelected(3);
					}
					
					if(oTempOverlayId.get(i) != 0) {
						oTempBubble.AssignOverlay(m_aOverlayObjects.get(oTempOverlayId.get(i)));
					}
					m_GridLayout.put(getBubbleIndex(iX, iY), oTempBubble);	
				}
				// The drop holders built above get their screen dimensions here.
				refreshScreenDims();
			}
		}

		@Override
		public void run() {
			while (m_Run) {
				long lNow = System.currentTimeMillis();
				double dElapsed = lNow - m_LastTime;
				m_LastTime = lNow;
				
				// Frames more than one second apart skip the clock, so time spent paused or
				// without a surface is not counted. The whole-second value is compared before and
				// after the step, so time updates and beeps go out once per second rather than
				// every frame.
				if(dElapsed < 1000 && m_iGameState == GAME_STATE_PLAYING) {
					int iCurrentTimeInt = (int)m_dCurrentTime / 1000; //else floats can cause blocky milliseconds

					if(m_iGameType == 5)
					{
						// Under the holder lock, as a tap on the holder releases and resets the
						// clock too and touches change the grid.
						synchronized (m_SurfaceHolder) {
							m_dCurrentTime -= dElapsed;
							if(m_dCurrentTime <= 0) {
								m_dCurrentTime = 0;
								
								//Timer expired - auto release
								if(oAttributes.mNumDrops >= m_iDropsDone)
								{
									Log.d("BurstView", "Trigger Drop in Run");
									TriggerDropRelease(false);
								}
							}
						}
					} else {
						m_dCurrentTime += dElapsed;
					}
					//Check for Int change
					if(iCurrentTimeInt != ((int)m_dCurrentTime / 1000)) {
						// Beeps as the countdown leaves the 3, 2 and 1 second marks, in dropping
						// games only.
						if(iCurrentTimeInt <= 3 && iCurrentTimeInt > 0 && m_iGameType == 5) {
							PlaySound(9);
						} 
						
						//Send time change updates
						SendTimeUpdate();
					}
				}
				
				Canvas c = null;
				try {
					// The canvas is locked before the holder monitor is taken. The animation step
					// and drawing run under the same monitor that touch handling and state changes
					// hold, so those cannot change the grid in the middle of a frame.
					c = m_SurfaceHolder.lockCanvas(null);
					synchronized (m_SurfaceHolder) {
						updateAnim(dElapsed);
						doDraw(c, dElapsed);
					}
				} finally {
					// do this in a finally so that if an exception is thrown
					// during the above, we don't leave the Surface in an
					// inconsistent state
					if (c != null) {
						m_SurfaceHolder.unlockCanvasAndPost(c);
					}
				}
			}
		}
		
		/**
		 * Dump game state to the provided Bundle. Typically called when the
		 * Activity is being suspended.
		 * 
		 * @return Bundle with this view's state
		 */
		public Bundle saveState(Bundle map) {
			synchronized (m_SurfaceHolder) {
				if (map != null) {
					map.putDouble(KEY_CURRENT_TIME, m_dCurrentTime);
					map.putInt(KEY_DROPS_DONE, m_iDropsDone);
					map.putInt(KEY_COLORS, m_iCurColorCount);
					map.putDouble(KEY_ANIM_TIME_REMAINING, m_dAnimTimeRemaining);
					map.putDouble(KEY_OFFSET_MOVE, m_fOffsetMove);
					map.putInt(KEY_GRID_WIDTH, m_GridWidth);
					map.putInt(KEY_GRID_HEIGHT, m_GridHeight);
					map.putInt(KEY_GRID_COLUMNS_LEFT, m_GridColumnsLeft);
					map.putDouble(KEY_X_OFFSET, m_GridXOffset);
					map.putInt(KEY_Y_OFFSET, m_GridYOffset);
					map.putInt(KEY_BALL_RADIUS, m_ballRadius);
					map.putInt(KEY_MODE, m_Mode);
					map.putInt(KEY_GAME_STATE, m_iGameState);
					map.putInt(KEY_GAME_TYPE, m_iGameType);
					map.putInt(KEY_SCORE, m_iScore);
					Log.d("BurstView", "saveState Score: " + m_iScore);
				
					ArrayList<Integer> oTempXCoord = new ArrayList<Integer>();
					ArrayList<Integer> oTempYCoord = new ArrayList<Integer>();
					ArrayList<Integer> oTempColId = new ArrayList<Integer>();
					ArrayList<Integer> oTempOverlayId = new ArrayList<Integer>();
					ArrayList<Integer> oTempSelectState = new ArrayList<Integer>();
					
					for (Map.Entry<Integer, BubbleInstance> curBubble : m_GridLayout.entrySet()) {
						oTempXCoord.add(curBubble.getValue().GetXPos());
						oTempYCoord.add(curBubble.getValue().GetYPos());
						oTempColId.add(curBubble.getValue().GetObjectId());
						oTempSelectState.add(curBubble.getValue().getSelected());
						if(curBubble.getValue().hasOverlay()) {
							oTempOverlayId.add(curBubble.getValue().getOverlay().getId());
						} else {
							oTempOverlayId.add(0);
						}
					}
					map.putIntegerArrayList("xcoord", oTempXCoord);
					map.putIntegerArrayList("ycoord", oTempYCoord);
					map.putIntegerArrayList("colid", oTempColId);
					map.putIntegerArrayList("overlay", oTempOverlayId);
					map.putIntegerArrayList("selected", oTempSelectState);
				}
			}
			return map;
		}

		/**
		 * Used to signal the thread whether it should be running or not.
		 * Passing true allows the thread to run; passing false will shut it
		 * down if it's already running. Calling start() after this was most
		 * recently called with false will result in an immediate shutdown.
		 * 
		 * @param b true to run, false to shut down
		 */
		public void setRunning(boolean b) {
			m_Run = b;
		}

		/**
		 * Sets the current m_Mode for the game
		 * 
		 * @param mode see STATE_* constants
		 */
		public void setState(int mode) {
			synchronized (m_SurfaceHolder) {
				setState(mode, null);
			}
		}

		
		/**
		 * Sets the current m_Mode for the game
		 * @param mode one of the STATE_* constants
		 * @param message string to add to screen or null
		 */
		public void setState(int mode, CharSequence message) {
			/*
			 * This method optionally can cause a text message to be displayed to
			 * the user when the m_Mode changes. Since the View that actually renders
			 * that text is part of the main View hierarchy and not owned by this
			 * thread, we can't touch the state of that View. Instead we use a
			 * Message + Handler to relay commands to the main thread, which
			 * updates the user-text View.
			 */
			synchronized (m_SurfaceHolder) {
				m_Mode = mode;
				// Running hides the message view, READY starts a fresh game, and any other mode
				// shows its text with the optional message above it. READY calls startGame, which
				// in turn sets RUNNING.
				if(m_Mode == STATE_RUNNING) {
					Message msg = m_Handler.obtainMessage();
					Bundle b = new Bundle();
	    			b.putString("type", "state_msg");
					b.putString("text", "");
					b.putInt("viz", INVISIBLE);
					msg.setData(b);
					m_Handler.sendMessage(msg);					
				}
				else if(m_Mode == STATE_READY) {
					startGame();
				}
				else {
	    
					Resources res = m_Context.getResources();
					CharSequence str = "";
					if (m_Mode == STATE_PAUSE) {
						str = res.getText(R.string.mode_pause);
					} else if (m_Mode == STATE_LOSE) {
						str = res.getText(R.string.mode_lose);
					} else if (m_Mode == STATE_WIN) {
						str = res.getText(R.string.mode_win);
					}
					if (message != null) {
						str = message + "\n" + str;
					}
	
					Message msg = m_Handler.obtainMessage();
	    			Bundle b = new Bundle();
	    			b.putString("type", "state_msg");
	    			b.putString("text", str.toString());
	    			b.putInt("viz", VISIBLE);
	    			msg.setData(b);
					m_Handler.sendMessage(msg);
				}
			}
		}


		/* Callback invoked when the surface dimensions change. */
		public void setSurfaceSize(int width, int height) {
			// synchronized to make sure these all change atomically
			synchronized (m_SurfaceHolder) {
				m_iCanvasWidth = width;
				m_iCanvasHeight = height;

				refreshScreenDims();
			}
		}
		
		/**
		 * Resizes balls and grids based on new width
		 */
		public void refreshScreenDims() {
			// synchronized to make sure these all change atomically
			synchronized (m_SurfaceHolder) {
				
				// The canvas starts at 1 x 1, so nothing is laid out until surfaceChanged supplies
				// real dimensions.
				if(m_iCanvasWidth >= 2) {
		
			        double dNumberOfHeightForRadiusTest;
			        if(m_iGameType != 5) {
			        	dNumberOfHeightForRadiusTest = m_GridHeight;
			        } else {
			        	//Add 0.6 for moving holder & and 1st drop animation space
			        	dNumberOfHeightForRadiusTest = m_GridHeight + 0.6;
			        }        
					// The cell size in pixels is the smaller of width and height per cell, and the
					// width share uses int division. With 480 x 800 and a 10 x 12 dropping grid:
					// min(48, 800 / 12.6 = 63.49) = 48. m_GridWidth must be above 0 here.
					// m_ballRadius is used as a full cell width throughout, since offsets multiply
					// it by column counts.
					m_ballRadius = (int)Math.floor(Math.min(m_iCanvasWidth / m_GridWidth, m_iCanvasHeight / dNumberOfHeightForRadiusTest));
					// A grid wider than the canvas gives 0, which is raised to 1.
					if(m_ballRadius == 0) {
						m_ballRadius = 1;
					}
					
			        // Centres the remaining columns: 480 - 48 * 8 = 96, so the offset is 48. Drop
			        // holders always span every column, so they use the full grid width instead.
			        m_GridXOffset = Math.floor((m_iCanvasWidth - (m_ballRadius * m_GridColumnsLeft)) / 2);
			        double dGridXOffsetDropHolder = Math.floor((m_iCanvasWidth - (m_ballRadius * m_GridWidth)) / 2);
			        m_GridYOffset = (int)Math.floor((m_iCanvasHeight - (m_ballRadius * m_GridHeight)) / 2);				
		
			        //Scale Background
			        m_oBackgroundImage = Bitmap.createScaledBitmap(
			        		m_oBackgroundImage, m_iCanvasWidth, m_iCanvasHeight, true);
			        // At a 1 px cell the holder strip and arrows keep their old sizes. The arrows
			        // are decoded afresh and scaled to two cells by one, matching the two-cell tap
			        // zones in doTouchEvent. The holder strip is full width and one cell tall,
			        // matching the y < m_ballRadius tap area.
			        if(m_ballRadius > 1) { //No point in the other images
				        m_oDropHolderBackground = Bitmap.createScaledBitmap(
				        		m_oDropHolderBackground, m_iCanvasWidth, m_ballRadius, true);
				        m_oDropLeftArrow = Bitmap.createScaledBitmap(
				        		BitmapFactory.decodeResource(m_Context.getResources(), R.drawable.left_screen_arrow)
				        		, m_ballRadius * 2, m_ballRadius, true);
				        m_oDropRightArrow = Bitmap.createScaledBitmap(
				        		BitmapFactory.decodeResource(m_Context.getResources(), R.drawable.right_screen_arrow)
				        		, m_ballRadius * 2, m_ballRadius, true);
			        }

			        // Score text is a tenth of the canvas height.
			        m_ScorePaint.setTextSize(m_iCanvasHeight/10);
					m_ScoreStrokePaint.setTextSize(m_iCanvasHeight/10);
					
					/*
					 * Rescale all balls
					 */
					if(m_GridLayout != null) {
						for (Map.Entry<Integer, BubbleInstance> curBubble : m_GridLayout.entrySet()) {
							BubbleInstance oCurItem = curBubble.getValue();
							oCurItem.SetScreenDims(m_ballRadius, m_iCanvasHeight, (int)m_GridXOffset);
						}
					}
					if(m_DropHolders != null) {
						for(int i = 0; i < m_DropHolders.size(); i++) {
							m_DropHolders.get(i).SetScreenDims(m_ballRadius, m_iCanvasHeight, (int)dGridXOffsetDropHolder);
						}
					}
				}
			}
		}

		/**
		 * Resumes from a pause.
		 */
		public void unpause() {
			// Move the real time clock up to now
			synchronized (m_SurfaceHolder) {
				m_LastTime = System.currentTimeMillis();
			}
			setState(STATE_RUNNING);
		}

		/**
		 * Handles a key-down event.
		 * 
		 * @param keyCode the key that was pressed
		 * @param msg the original event object
		 * @return false
		 */
		boolean doKeyDown(int keyCode, KeyEvent msg) {
			synchronized (m_SurfaceHolder) {
				// Nothing to do
				return false;
			}
		}

		/**
		 * Handles a key-up event.
		 * 
		 * @param keyCode the key that was pressed
		 * @param msg the original event object
		 * @return true if the key was handled and consumed, or else false
		 */
		boolean doKeyUp(int keyCode, KeyEvent msg) {
			boolean handled = false;
			synchronized (m_SurfaceHolder) {
			}
			return handled;
		}

		/**
		 * Handles the onTouchEvent event.
		 * Event fires on resting down a finger or moving a down finger
		 * @param e the event object
		 * @return true always
		 */
		public boolean doTouchEvent(android.view.MotionEvent e) {
		    synchronized (m_SurfaceHolder) {
				
			    int iAction = e.getAction();
				
				// Cells are counted from the grid's left edge and from the canvas bottom, with row
				// 0 at the bottom; m_GridYOffset plays no part. For example, with offset 20 and
				// cell 40, x = 85 gives ceil(65 / 40) - 1 = 1. A point exactly on the left edge
				// gives -1, which getBubbleIndex rejects.
				int iTouchX = (int)Math.ceil((e.getX() - m_GridXOffset) / m_ballRadius) - 1;
				int iTouchY = (int)Math.ceil((m_iCanvasHeight - e.getY()) / m_ballRadius) - 1;

				BubbleInstance oSelectedInstance = 
						m_GridLayout.get(getBubbleIndex(iTouchX, iTouchY));
				// First tap on a bubble selects its group (state 1), and tapping an unselected
				// bubble replaces that selection. Tapping the selected group again confirms it
				// (state 2) when it holds more than one bubble, and starts the BUBBLE_ANIM_TIME
				// fade; updateAnim then scores and removes it. A repeat tap on a group of one does
				// nothing, and taps during the fade (state 2) match neither branch.
				if(iAction == MotionEvent.ACTION_DOWN && oSelectedInstance != null) {
					// Any tap on a bubble disarms a pending drop confirmation.
					m_iDropSelectState = 0;
					if(m_iCurrentBubbleState == 0 ||
						(m_iCurrentBubbleState == 1 && oSelectedInstance.getSelected() == 0)) {
						m_iCurrentBubbleState = 1;
						
						setSelection(oSelectedInstance, 1);
						//Position score
						m_iLastScoreX = (int) e.getX();
						// Puts the score 50 px above the finger.
						m_iLastScoreY = (int) (e.getY() - 50.0f);
						PlaySound(7);
					} else if(m_iCurrentBubbleState == 1 && m_iCurrentSelectedCount > 1) {
						//Confirm, fade out and move
						m_iCurrentBubbleState = 2;
						m_dAnimTimeRemaining = BUBBLE_ANIM_TIME;
						
						//Set to fading
						for (Map.Entry<Integer, BubbleInstance> curBubble : m_GridLayout.entrySet()) {
							if(curBubble.getValue().getSelected() == 1) {
								curBubble.getValue().setSelected(2);
							}
						}
						
						PlaySound(oRandom.nextInt(4));
						
						return true;
					}
				} else if (iAction == MotionEvent.ACTION_DOWN || iAction == MotionEvent.ACTION_OUTSIDE
						|| iAction == MotionEvent.ACTION_CANCEL) {
					// A tap outside the grid, or a cancelled gesture, drops an unconfirmed
					// selection.
					if(m_iCurrentBubbleState == 1) {
						m_iCurrentBubbleState = 0;
						setSelection(null, 0);
					}
					
					if(iAction == MotionEvent.ACTION_DOWN && m_iGameType == 5) {
						
						// The top strip is one cell tall and reacts only while drops remain. The
						// outer two cells on each side shift the holder row, matching the arrow
						// bitmaps. The middle needs two taps: the first arms the highlight drawn
						// in doDraw, the second releases.
						if(e.getY() < m_ballRadius && m_iDropsDone < oAttributes.mNumDrops) {
							//Tap on the arrows to shift
							if(e.getX() < (m_ballRadius * 2) || e.getX() > m_iCanvasWidth - (m_ballRadius * 2)) {
								ShiftDropBalls(e.getX() < (m_ballRadius * 2));
								PlaySound(6);
							} else {
								if(m_iDropSelectState == 0) {
									m_iDropSelectState = 1;
								} else {
									m_iDropSelectState = 0;
									Log.d("BurstView", "Trigger Drop Force");
									TriggerDropRelease(false);
								}
							}
						} 
						else
						{
							m_iDropSelectState = 0;
						}
					}
				}
				return true;
			}
		}
		
		/**
		 * Makes the top row of drop ball items shift one position
		 */
		private void ShiftDropBalls(boolean bShiftLeft) {
			
			// Rotates the holder row by one cell. The end bubble is removed first so the loop can
			// move each bubble into the cell just freed; with width 4, shifting left turns A B C D
			// into B C D A. Every cell of row m_GridHeight - 1 must hold a bubble, because each
			// removed entry is dereferenced.
			BubbleInstance oEndItem = m_GridLayout.remove(
					getBubbleIndex(bShiftLeft ? 0 : m_GridWidth - 1, m_GridHeight - 1));
			
			for(int i = 1; i < m_GridWidth; i++) {
				int SourcePos = bShiftLeft ? i : (m_GridWidth - 1) - i; 
				int DestPos = bShiftLeft ? SourcePos - 1 : SourcePos + 1; 

				BubbleInstance oTempInstance = m_GridLayout.remove(
						getBubbleIndex(SourcePos, m_GridHeight - 1));
				oTempInstance.SetXPos(DestPos);
				m_GridLayout.put(getBubbleIndex(DestPos, m_GridHeight - 1), oTempInstance);	
			}
			
			oEndItem.SetXPos(bShiftLeft ? m_GridWidth-1 : 0);
			m_GridLayout.put(getBubbleIndex((bShiftLeft ? m_GridWidth-1 : 0), m_GridHeight - 1), oEndItem);
		}

		/**
		 * Calculates the score for the current selection
		 * 
		 * @return Score of current selection
		 */
		public int calculateScore() {
			m_iCurrentScore = 0;
			if(m_iCurrentSelectedCount != 0) {
				// Score is count squared times colour count, halved with int division: 5 bubbles
				// with 4 colours give 25 * 4 / 2 = 50. Each selected or fading bubble (states 1 and
				// 2, those that KillCurrentSelection removes) with an overlay then multiplies the
				// total by its overlay's multiplier.
				m_iCurrentScore = m_iCurrentSelectedCount * m_iCurrentSelectedCount * m_iCurColorCount / 2;
				
				for (Map.Entry<Integer, BubbleInstance> curBubble : m_GridLayout.entrySet()) {
					BubbleInstance oTempInstance = curBubble.getValue();
					
					if(oTempInstance.getSelected() == 1 || oTempInstance.getSelected() == 2) {
						if(oTempInstance.hasOverlay()) {
							m_iCurrentScore = m_iCurrentScore 
								* oTempInstance.getOverlay().getMultiplier();
						}
					}
				}
				
				return m_iCurrentScore;
			}
			return 0;
		}
		
		/**
		 * Sets the selection state of all adjacent matching bubbles to the source bubble
		 * 
		 * @param oSourceBubble The source Bubble to scan around
		 * @param iState Selection state to set
		 * @return The number of selected, -1 if nothing changed
		 */
		public int setSelection(BubbleInstance oSourceBubble, int iState) {
			// Returns -1 with nothing changed when the bubble already has this state or is not
			// active. Only active bubbles are cleared below, so inactive ones keep their state.
			if(oSourceBubble != null && (oSourceBubble.getSelected() == iState || !oSourceBubble.isActive())) {
				return -1;
			}
			
			//Unselect Previous
			for (Map.Entry<Integer, BubbleInstance> curBubble : m_GridLayout.entrySet()) {
				if(curBubble.getValue().isActive()) {
					curBubble.getValue().setSelected(0);
				}
			}
			m_iCurrentSelectedCount = 0;
			m_iCurrentScore = 0;
			
			//Nothing left to do
			if(iState == 0 || oSourceBubble == null) {
				return 0;
			}
			
			//Multicolour only selects itself
			if(oSourceBubble.GetObjectId() == 7) {
				oSourceBubble.setSelected(iState);
				m_iCurrentSelectedCount = 1;
				return 1;
			}
	
			//Start Selecting
			m_iCurrentSelectedCount = setSelectedIterate(oSourceBubble, iState, oSourceBubble.GetObjectId(), false, true);
			calculateScore();
			return m_iCurrentSelectedCount;
		}
		
		/**
		 * Recursive function to iterate through and select all balls matching the get iObjectId
		 * 
		 * @param oSourceBubble The source Bubble to scan around
		 * @param iState Selection state to set
		 * @param iObjectId The iObjectId to check
		 * @return The number of changed selections
		 */
		private int setSelectedIterate(BubbleInstance oSourceBubble, int iState, 
				int iObjectId, boolean bDontIterate, boolean bIsFirst) {
			// Flood fill from the tapped bubble. Each bubble is marked before its neighbours are
			// scanned, and a neighbour is only entered when its state differs from iState. So no
			// bubble is counted twice and the recursion ends. Multicolour bubbles (7) join any
			// group and pass the original colour on, so they can link two groups of that colour.
			int iCount = 1;
	
			oSourceBubble.setSelected(iState);
			boolean bIsBomb; 
			if(oSourceBubble.hasOverlay() && oSourceBubble.getOverlay().getId() == 6) {
				bIsBomb = true;
			}else{
				bIsBomb = false;
			}
			
			//Test dont iterate to go directly to end
			if(!bDontIterate) {
				
				//No point dropping bomb if it will only get itself
				if(bIsBomb && bIsFirst) {
	
					boolean bHasNeighbour = false;
					
					//Is there anything in area for bomb to hit
					BubbleInstance oTempInstance = null;
					oTempInstance = m_GridLayout.get(getBubbleIndex(oSourceBubble.GetXPos() - 1, oSourceBubble.GetYPos()));
					if(oTempInstance != null && oTempInstance.isActive() && (oTempInstance.GetObjectId() == iObjectId || oTempInstance.GetObjectId() == 7)) {
						bHasNeighbour = true;
					}
					oTempInstance = m_GridLayout.get(getBubbleIndex(oSourceBubble.GetXPos() + 1, oSourceBubble.GetYPos()));
					if(oTempInstance != null && oTempInstance.isActive() && (oTempInstance.GetObjectId() == iObjectId || oTempInstance.GetObjectId() == 7)) {
						bHasNeighbour = true;
					}
					oTempInstance = m_GridLayout.get(getBubbleIndex(oSourceBubble.GetXPos(), oSourceBubble.GetYPos() + 1));
					if(oTempInstance != null && oTempInstance.isActive() && (oTempInstance.GetObjectId() == iObjectId || oTempInstance.GetObjectId() == 7)) {
						bHasNeighbour = true;
					}
					oTempInstance = m_GridLayout.get(getBubbleIndex(oSourceBubble.GetXPos(), oSourceBubble.GetYPos() - 1));
					if(oTempInstance != null && oTempInstance.isActive() && (oTempInstance.GetObjectId() == iObjectId || oTempInstance.GetObjectId() == 7)) {
						bHasNeighbour = true;
					}
					
					if(!bHasNeighbour){
						return 1;
					}
				}
				
				//Scan balls to the left
				BubbleInstance oTempInstance = null;
				oTempInstance = m_GridLayout.get(getBubbleIndex(oSourceBubble.GetXPos() - 1, oSourceBubble.GetYPos()));
				// A neighbour qualifies when it has the same colour, is multicolour, or the source
				// carries a bomb. From a bomb the recursion continues with the neighbour's own
				// colour, so one bomb pulls in every adjacent group it touches.
				if(oTempInstance != null && oTempInstance.isActive() && (oTempInstance.GetObjectId() == iObjectId || (oTempInstance.GetObjectId() == 7 || bIsBomb))) {
					if(oTempInstance.getSelected() != iState) {
						iCount += setSelectedIterate(oTempInstance, iState, bIsBomb ? oTempInstance.GetObjectId() : iObjectId, false, false);
					}
				}
				
				//Scan balls right
				oTempInstance = m_GridLayout.get(getBubbleIndex(oSourceBubble.GetXPos() + 1, oSourceBubble.GetYPos()));
				if(oTempInstance != null &&  oTempInstance.isActive() && (oTempInstance.GetObjectId() == iObjectId || (oTempInstance.GetObjectId() == 7 || bIsBomb))) {
					if(oTempInstance.getSelected() != iState) {
						iCount += setSelectedIterate(oTempInstance, iState, bIsBomb ? oTempInstance.GetObjectId() : iObjectId, false, false);
					}
				}
				
				//Scan balls up
				oTempInstance = m_GridLayout.get(getBubbleIndex(oSourceBubble.GetXPos(), oSourceBubble.GetYPos() + 1));
				if(oTempInstance != null &&  oTempInstance.isActive() && (oTempInstance.GetObjectId() == iObjectId || (oTempInstance.GetObjectId() == 7 || bIsBomb))) {
					if(oTempInstance.getSelected() != iState) {
						iCount += setSelectedIterate(oTempInstance, iState, bIsBomb ? oTempInstance.GetObjectId() : iObjectId, false, false);
					}
				}
				
				//Scan balls bottom
				oTempInstance = m_GridLayout.get(getBubbleIndex(oSourceBubble.GetXPos(), oSourceBubble.GetYPos() - 1));
				if(oTempInstance != null &&  oTempInstance.isActive() && (oTempInstance.GetObjectId() == iObjectId || (oTempInstance.GetObjectId() == 7 || bIsBomb))) {
					if(oTempInstance.getSelected() != iState) {
						iCount += setSelectedIterate(oTempInstance, iState, bIsBomb ? oTempInstance.GetObjectId() : iObjectId, false, false);
					}
				}
				
				// Bombs also take the four diagonal cells whatever their colour. A multicolour
				// bubble reached diagonally is selected but not expanded further, through
				// bDontIterate.
				if(bIsBomb) {
					//lower left
					oTempInstance = m_GridLayout.get(getBubbleIndex(oSourceBubble.GetXPos() - 1, oSourceBubble.GetYPos() - 1));
					if(oTempInstance != null && oTempInstance.isActive() && oTempInstance.getSelected() != iState) {
						iCount += setSelectedIterate(oTempInstance, iState, oTempInstance.GetObjectId(), (oTempInstance.GetObjectId() == 7), false);
					}
					//upper left
					oTempInstance = m_GridLayout.get(getBubbleIndex(oSourceBubble.GetXPos() - 1, oSourceBubble.GetYPos() + 1));
					if(oTempInstance != null && oTempInstance.isActive() && oTempInstance.getSelected() != iState) {
						iCount += setSelectedIterate(oTempInstance, iState, oTempInstance.GetObjectId(), (oTempInstance.GetObjectId() == 7), false);	
					}
					//lower right
					oTempInstance = m_GridLayout.get(getBubbleIndex(oSourceBubble.GetXPos() + 1, oSourceBubble.GetYPos() - 1));
					if(oTempInstance != null && oTempInstance.isActive() && oTempInstance.getSelected() != iState) {
						iCount += setSelectedIterate(oTempInstance, iState, oTempInstance.GetObjectId(), (oTempInstance.GetObjectId() == 7), false);	
					}
					//upper right
					oTempInstance = m_GridLayout.get(getBubbleIndex(oSourceBubble.GetXPos() + 1, oSourceBubble.GetYPos() + 1));
					if(oTempInstance != null && oTempInstance.isActive() && oTempInstance.getSelected() != iState) {
						iCount += setSelectedIterate(oTempInstance, iState, oTempInstance.GetObjectId(), (oTempInstance.GetObjectId() == 7), false);
					}
				}
			}

			return iCount;
		}
		
		public class ScoreReturner {
			public int iLiveChange;
			public int iClockChange;
			public int iBombCount;
			public int iTotalMultiplier;
			public ScoreReturner() {
				iLiveChange = 0;
				iClockChange = 0;
				iBombCount = 0;
				iTotalMultiplier = 1;
			}
		}

		public ScoreReturner KillCurrentSelection() {
			
			ScoreReturner oReturnData = new ScoreReturner();
			
			int iSlideAmount = 0;
			int iWouldSlideAmount = 0;
			// Columns are processed left to right. iSlideAmount counts the columns already emptied
			// in this pass, and each later column is moved that many cells left before its own
			// bubbles are removed. For example, if columns 2 and 3 empty, column 4 lands in column
			// 2.
			for(int i = 0; i < m_GridColumnsLeft; i++) {
				int iCurIndex = 0;
				int iAdjustedI = i - iSlideAmount;

				//Slide column left into the emptied columns
				if(iSlideAmount > 0) {
					// Columns are packed from row 0 upward, so the first gap ends the column.
					for(int j = 0; j < m_GridHeight; j++) {
						BubbleInstance oCurBubbleInstance = m_GridLayout.remove(getBubbleIndex(i, j));
						if(oCurBubbleInstance != null) {
							oCurBubbleInstance.slideUnit(iSlideAmount);
							m_GridLayout.put(getBubbleIndex(iAdjustedI, j), oCurBubbleInstance);
						} else {
							break;
						}
					}
				}
				
				//Remove Iterated or Fading
				BubbleInstance oCurBubbleInstance = m_GridLayout.get(getBubbleIndex(iAdjustedI, iCurIndex));
				// Walks up from row 0. After a removal iCurIndex is not advanced, because the
				// bubble above has just fallen into this cell and must be checked too.
				while(oCurBubbleInstance != null) {
	
					// States 1 and 2 are removed. Each removed multiplier overlay multiplies
					// iTotalMultiplier, so x2 and x3 give 6.
					if(oCurBubbleInstance.getSelected() == 1 || oCurBubbleInstance.getSelected() == 2) {
						//Check Bonuses
						if(oCurBubbleInstance.hasOverlay()) {
							oReturnData.iLiveChange += oCurBubbleInstance.getOverlay().getLiveChange();
							oReturnData.iClockChange += oCurBubbleInstance.getOverlay().getTimeBonus();
							if(oCurBubbleInstance.getOverlay().getId() == 6) {
								oReturnData.iBombCount++;
							}
							if(oCurBubbleInstance.getOverlay().getId() == 1) {
								oReturnData.iTotalMultiplier = oReturnData.iTotalMultiplier * 2;
							} else if(oCurBubbleInstance.getOverlay().getId() == 2) {
								oReturnData.iTotalMultiplier = oReturnData.iTotalMultiplier * 3;
							} else if(oCurBubbleInstance.getOverlay().getId() == 3) {
								oReturnData.iTotalMultiplier = oReturnData.iTotalMultiplier * 5;
							}
						}
						
						//Remove
						m_GridLayout.remove(getBubbleIndex(iAdjustedI, iCurIndex));
						
						//Now fall the balls below current
						for(int j = iCurIndex + 1; j < m_GridHeight; j++) {
							oCurBubbleInstance = m_GridLayout.get(getBubbleIndex(iAdjustedI, j));
							// The fall stops at a gap or at an inactive bubble, so inactive
							// bubbles are never pulled down.
							if(oCurBubbleInstance == null || !oCurBubbleInstance.isActive()) {
								break;
							}
							
							m_GridLayout.remove(getBubbleIndex(iAdjustedI, j));
							oCurBubbleInstance.dropUnit();
							m_GridLayout.put(getBubbleIndex(iAdjustedI, j - 1), oCurBubbleInstance);
						}
					} else {
						//Keep moving up one cell
						iCurIndex++;
					}
					
					oCurBubbleInstance = m_GridLayout.get(getBubbleIndex(iAdjustedI, iCurIndex));
				}
				
				// In a dropping game with drops left, an emptied column stays in place and is
				// refilled by an auto drop below. Otherwise it collapses, and m_fOffsetMove grows
				// by half a cell with integer division (48 / 2 = 24 px). doDraw then slides the
				// grid by that amount to recentre it.
				if(!m_GridLayout.containsKey(getBubbleIndex(iAdjustedI, 0))) {
					if(m_iGameType == 5 && m_iDropsDone < oAttributes.mNumDrops) {
						iWouldSlideAmount++;
					} else {
						iSlideAmount++;
						m_fOffsetMove += m_ballRadius / 2;
					}
				}
				
			}
			
			//Auto Drop in empty cols
			if(m_iGameType == 5 && iWouldSlideAmount > 0) {
				Log.d("BurstView", "Trigger Drop in Collapse");
				TriggerDropRelease(true);
			}
			
			// Columns at or beyond m_GridColumnsLeft are empty, which is why the loops here and in
			// CanMove stop at it.
			m_GridColumnsLeft = m_GridColumnsLeft - iSlideAmount;
			
			return oReturnData;
		}
		

		/**
		 * Send a message to the main thread to show the scores
		 * we pack this iScore into a Bundle which holds the data and creates a
		 * message based on it.
		 */
		private void updateScore(int iNewScore) {
			Log.d("BurstView", "updateScore: " + iNewScore);
			Message msg = m_Handler.obtainMessage();
			Bundle b = new Bundle();
			b.putString("type", "score");
			b.putInt("score", iNewScore);
			msg.setData(b);
			m_Handler.sendMessage(msg);
		}

		/**
		 * Draws input to the surface.
		 * 
		 * @param canvas The canvas to draw on.
		 * @param dElapsed The elapsed time since the last update
		 * 
		 */

		private void doDraw(Canvas canvas, double dElapsed) {
			// draw a background image. Operations on the Canvas accumulate
			// so this is like clearing the screen.
			if(canvas != null) {
				canvas.drawBitmap(m_oBackgroundImage, 0, 0, null);
	
				if(m_iGameType == 5) {
					// The line sits 5 px above the top of row m_GridHeight - 2, the row whose
					// occupancy ends the game on a full release: 800 - 48 * 11 - 5 = 267.
					float fLinePos = m_iCanvasHeight - (m_ballRadius * (m_GridHeight - 1)) - 5;
					
					canvas.drawBitmap(m_oDropHolderBackground, 0, 0, null);

					canvas.drawLine(0, fLinePos, m_iCanvasWidth, fLinePos, m_MaxHeightLinePaint);
					
					if(m_DropHolders != null) {
						for(int i = 0; i< m_DropHolders.size(); i++) {
							m_DropHolders.get(i).draw(canvas, m_DropPaint);
						}
					}
				}
				
				// Slides the grid right by one cell per BUBBLE_SLIDE_TIME ms, never past what
				// remains of m_fOffsetMove. At 48 px per 500 ms, a 24 px move takes 250 ms.
				double dGridMove = 0;
				if(m_fOffsetMove > 0) {
					dGridMove = m_ballRadius * (dElapsed / BUBBLE_SLIDE_TIME);
					if(dGridMove > m_fOffsetMove) {
						dGridMove = m_fOffsetMove;
					}
					m_fOffsetMove = m_fOffsetMove - dGridMove;
					m_GridXOffset = m_GridXOffset + dGridMove;
				}
				
				//Draw to canvas
				int iSelectCount = 0;
				for (Map.Entry<Integer, BubbleInstance> curBubble : m_GridLayout.entrySet()) {
					
					BubbleInstance oCurItem = curBubble.getValue();
					// Bubbles get a new x offset only on frames where the grid actually moved.
					if(dGridMove != 0) {
						oCurItem.SetXOffset((int)m_GridXOffset);
					}
					// The first paint marks a group that can be popped (more than one bubble); the
					// other marks a group that cannot.
					iSelectCount += oCurItem.draw(canvas, dElapsed, (m_iCurrentSelectedCount > 1 ? m_SelectedPaint : m_SelectedFailPaint));
				}
				
				if(m_DropHolders != null && m_iGameType == 5) {
					for(int i = 0; i< m_DropHolders.size(); i++) {
						m_DropHolders.get(i).drawPostDrop(canvas, m_SelectedFailPaint);
					}
					
					if(m_iDropSelectState == 1) {
						canvas.drawRect(0, 0, m_iCanvasWidth, m_ballRadius, m_DropSelectedPaint);
					}
					
					//Draw the arrows
					canvas.drawBitmap(m_oDropLeftArrow, 0, 0, null);
					canvas.drawBitmap(m_oDropRightArrow, m_iCanvasWidth - (m_ballRadius * 2), 0, null);
				}
				
				if(m_iCurrentSelectedCount > 1) {
					String sScoreText = String.valueOf(m_iCurrentScore); 
					// The stroke is drawn first and the fill over it, giving outlined text.
					canvas.drawText(sScoreText, m_iLastScoreX, m_iLastScoreY, m_ScoreStrokePaint);
					canvas.drawText(sScoreText, m_iLastScoreX, m_iLastScoreY, m_ScorePaint);
					canvas.save();
				}
			}
		}

		/**
		 * Processes the fade animation and removes the selection when it completes
		 * 
		 */
		private void updateAnim(double dElapsed) {
				if(m_dAnimTimeRemaining > 0) {
					m_dAnimTimeRemaining = m_dAnimTimeRemaining - dElapsed;
					
					if(m_dAnimTimeRemaining <= 0 && m_iCurrentBubbleState == 2) {
						m_iCurrentBubbleState = 0;
						
						// Order matters here. The score is computed while the fading bubbles are
						// still in the grid. The undo snapshot is taken before this move's points
						// are posted and before KillCurrentSelection, so undo returns the grid and
						// score from before the move. restoreState drops states 1 and 2, so the
						// popped bubbles come back unselected.
						int iScoreChange = calculateScore();
						
						//Copy Undo State
						saveState(m_UndoState);
						
						//Update Score
						updateScore(iScoreChange);
						
						//Processing complete
						ScoreReturner oOtherBonuses = KillCurrentSelection();
						// Resetting the count stops doDraw from showing the selection score.
						m_iCurrentSelectedCount = 0;
						SendGameState(true, false, oOtherBonuses);
					}
				}
		}
		
		/**
		 * Release the drop components on the bottom row
		 * @param bEmptyColsOnly - true when triggered by auto genned empty cells
		 * 						   else processes on all cols
		 * @return false on game over or when a drop item is missing
		 */
		public boolean TriggerDropRelease(boolean bEmptyColsOnly)
		{
			//Just in-case
			if(m_iGameType != 5 || 
					m_iDropsDone == oAttributes.mNumDrops)
			{
				return true;
			}
			
			//Collect empty cols, check for game over
			List<Integer> iColumnsToDrop = new ArrayList<Integer>();
			for(int i = 0; i < m_GridWidth; i++)
			{
				// With bEmptyColsOnly, only columns whose bottom cell is empty get a drop. A full
				// release instead ends the game if any column has a bubble in row m_GridHeight -
				// 2, just below the holders, where that drop would have no room.
				if(bEmptyColsOnly && !m_GridLayout.containsKey(getBubbleIndex(i, 0))) {
					iColumnsToDrop.add(i);
				} else if(!bEmptyColsOnly && m_GridLayout.containsKey(getBubbleIndex(i, m_GridHeight - 2))) {
					SetGameOver();
					return false;
				}
			}
			
			int iCurColor;
			int iBallDropTo;
			BubbleInstance oTempInstance;
			BubbleInstance oBubbleInstance;
			int iCurOverlay;
			int iTotalBalls = m_GridWidth * m_GridHeight;
			
			for(int i = 0; i < m_GridWidth; i++) {
				if(!bEmptyColsOnly || iColumnsToDrop.contains(i)) {
									
					//Select the drop one
					Log.d("BurstView", "Pre Temp Remove Count: " + m_GridLayout.size());
					
					oTempInstance = 
							m_GridLayout.remove(getBubbleIndex(i, m_GridHeight-1));
					Log.d("BurstView", "Post Temp Remove Count: " + m_GridLayout.size());
					
					
					if(oTempInstance == null)
					{
						Log.d("BurstView", "No Item to Remove");
						// Returns before m_iDropsDone is counted, and columns already handled in
						// this call stay dropped.
						return false;
					}
					else
					{
						iBallDropTo = 0;
						// The holder bubble lands on the first empty row from the bottom and is
						// told how many rows it falls. With height 12, landing in row 3 is a fall
						// of 12 - 3 - 1 = 8 rows.
						while(m_GridLayout.containsKey(getBubbleIndex(i, iBallDropTo))) {
							iBallDropTo++;
						}
						oTempInstance.triggerBallDrop(m_GridHeight - iBallDropTo - 1, m_GridHeight);

						Log.d("BurstView", "Pre Temp Put Count: " + m_GridLayout.size());
						m_GridLayout.put(getBubbleIndex(i, iBallDropTo), oTempInstance);
							
						Log.d("BurstView", "Pre Drop Count: " + m_GridLayout.size());
						//Create new ball & overlay
						if(m_iDropsDone < oAttributes.mNumDrops - 1 || bEmptyColsOnly) {
							iCurColor = getBallColor(iTotalBalls);
							oBubbleInstance = 
								new BubbleInstance(m_aColorImages.get(iCurColor), m_ballRadius);
							
							oBubbleInstance.SetScreenDims(m_ballRadius, m_iCanvasHeight, (int)m_GridXOffset);
							// The new bubble is placed one row above the grid and moved down with
							// dropUnit, the same call KillCurrentSelection uses to lower a bubble
							// by one row.
							oBubbleInstance.SetYPos(m_GridHeight);
							oBubbleInstance.dropUnit();
							oBubbleInstance.SetXPos(i);
								
							iCurOverlay = getOverlay(iCurColor == 7, iTotalBalls);
							if(iCurOverlay != 0) {
								oBubbleInstance.AssignOverlay(m_aOverlayObjects.get(iCurOverlay));
							}
								
							oBubbleInstance.setSelected(3);
							m_GridLayout.put(getBubbleIndex(i, m_GridHeight - 1), oBubbleInstance);
							
							Log.d("BurstView", "Putting at : " + i + "; Y: " + m_GridHeight
									+ "; Layout Count: " + m_GridLayout.size() + "; Index: " + getBubbleIndex(i, m_GridHeight));
						}
						
					}
				}
			}
			
			//Cleanup, cycle drops if not only empty cols
			if(!bEmptyColsOnly) {
				m_iDropsDone++;
			} 
			
			//Reset timer for the next drop
			if(!bEmptyColsOnly) {  
				// Only a full release resets the countdown and counts a drop. Auto drops into
				// empty columns leave both alone.
				m_dCurrentTime = oAttributes.mDropGap * 1000;
			}
			SendUpdate("", null);
			PlaySound(8);
			
			//Test for Lose there may be a prevenible loss
			CheckGameOver();
			
			return true;
		}
		
		/**
		 * Puts the game back to its last state
		 */
		public void UndoMove() { 
			// CheckGameOver can itself end the game and post gameover. Undo needs a snapshot from
			// at least one completed move.
			if(!CheckGameOver() && m_UndoState != null && m_UndoState.size() > 0) {
				restoreState(m_UndoState);
				SendGameState(false, false, null);
			}
		}
		
		/**
		 * Pack Current State and send message to Activity for UI Update
		 * @param bDetectUndo detects undo if no moves can be made
		 * @param bUndoState Sets the undo state (ignored if bDetectUndo)
		 */
		public void SendGameState(boolean bDetectUndo, boolean bUndoState, ScoreReturner oBonuses) {
			Bundle b = new Bundle();
			
			if(oBonuses != null) {
				b.putInt("add_lives", oBonuses.iLiveChange);
				b.putInt("add_time", oBonuses.iClockChange);
				b.putInt("bombs", oBonuses.iBombCount);
				b.putInt("multiplier", oBonuses.iTotalMultiplier);
			}
			
			if(bDetectUndo) {
				// With bDetectUndo, undo stays enabled unless the game is over. This message, with
				// the move's bonuses and the level's clock, goes out before the gameover that
				// CheckGameOver may post, so the activity counts them before it scores the level.
				b.putBoolean("enabled", CanMove() || (m_iGameType == 5 && m_iDropsDone < oAttributes.mNumDrops));
				SendUpdate("undo_state", b);
				CheckGameOver();
			} else {
				b.putBoolean("enabled", bUndoState);
				SendUpdate("undo_state", b);
			}
		}
		
		/**
		 * Check if the game is still playable, if not, send game over
		 */
		public boolean CheckGameOver() {
			
			if(!CanMove()) {
				// In a dropping game with drops left, having no move is not a loss; the drop strip
				// is armed instead.
				if(m_iGameType == 5 && m_iDropsDone < oAttributes.mNumDrops) {
					m_iDropSelectState = 1;
					return false;
				}
				SetGameOver();
				return true;
			}
			return false;
		}
		
		/**
		 * Checks if there is a move available to be made
		 * @return true if a move can be made
		 */
		private boolean CanMove() {
			boolean bCanMove = false;
			
			int iTempCurId;
			for(int i = 0; i < m_GridColumnsLeft; i++) {
				for(int j = 0; j < m_GridHeight; j++) {
					BubbleInstance oTempInstance = m_GridLayout.get(getBubbleIndex(i, j));
					
					if(oTempInstance != null && oTempInstance.isActive()) {
						iTempCurId = oTempInstance.GetObjectId();
						// A multicolour bubble is a move beside an active bubble of a plain colour,
						// whose group it joins. Tapped itself it selects only itself, so alone or
						// beside other multicolour bubbles it is none.
						if(iTempCurId == 7) {
							for(int[] aSide : new int[][] { {-1, 0}, {1, 0}, {0, -1}, {0, 1} }) {
								BubbleInstance oSideInstance = m_GridLayout.get(getBubbleIndex(i + aSide[0], j + aSide[1]));
								if(oSideInstance != null && oSideInstance.isActive() && oSideInstance.GetObjectId() != 7) {
									bCanMove = true;
								}
							}
						}
						// Only the right and upper neighbours are compared, since left and lower
						// pairs are covered when the scan reaches those cells.
						oTempInstance = m_GridLayout.get(getBubbleIndex(i + 1, j));
						if(oTempInstance != null && oTempInstance.GetObjectId() == iTempCurId && iTempCurId != 7) {
							bCanMove = true;
						}
						oTempInstance = m_GridLayout.get(getBubbleIndex(i, j + 1));
						if(oTempInstance != null && oTempInstance.GetObjectId() == iTempCurId && iTempCurId != 7) {
							bCanMove = true;
						}
					}
				}
			}
			return bCanMove;
		}
		
		/**
		 * Game Over
		 */
		private void SetGameOver() {
			m_iGameState = GAME_STATE_LEVELS;
			Bundle b = new Bundle();
			b.putInt("balls", m_GridLayout.size());
			if(m_iGameType == 5 && m_iDropsDone < oAttributes.mNumDrops) {
				b.putBoolean("failed_bubble_drop", true);
			}
			SendUpdate("gameover", b);
		}
		
		/**
		 * Pack Current Time and send message to Activity
		 */
		private void SendTimeUpdate() {
			SendUpdate("time_update", null);
		}
		
		/**
		 * Send a message to play the given sound
		 */
		private void PlaySound(int iSoundId) {
			Bundle oSound = new Bundle();
			oSound.putInt("sound_id", iSoundId);
			SendUpdate("play_sound", oSound);
		}
		
		/**
		 * Pack Attributes to update the UI Main Thread
		 * @param sType Type of message
		 * @param oData Extra message data or null
		 */
		private void SendUpdate(String sType, Bundle oData) {
			Message msg = m_Handler.obtainMessage();
			if(oData == null) {
				oData = new Bundle();
			}
			// Every message also carries the clock in whole seconds and m_iDropsDone. A Bundle
			// passed in is modified.
			oData.putString("type", sType);
			oData.putInt("current_time", (int)m_dCurrentTime / 1000);
			oData.putInt("drops_done", m_iDropsDone);
			msg.setData(oData);
			m_Handler.sendMessage(msg);
		}

	}
	
	//Communication with Activity constructs

	
	//Update Handler
	public class ThreadHandler extends Handler {
		@Override
		public void handleMessage(Message m) {
			String sMessageType = m.getData().getString("type");

			
			// Score messages add to m_iScore, except -1, which resets it. Messages from one
			// Handler arrive in order, so restoreState's reset followed by the saved score leaves
			// exactly the saved score.
			if(sMessageType.equals("score")) {
				int iScoreUpdate = m.getData().getInt("score");
				if(iScoreUpdate == -1) {
					m_iScore = 0;
				} else {
					m_iScore = m_iScore + iScoreUpdate;
				}				
			}
			else if(sMessageType.equals("play_sound")) {
				// Sound requests are consumed here and never reach the board listener.
				if(m_bAudioEnabled) {
					m_oSoundManager.playSound(m.getData().getInt("sound_id"));
				}
				return;
			}
			
			// Every other message reaches the listener together with the score after this message
			// was applied.
			m.getData().putInt("actual_score", m_iScore);
			
			if(m_BoardListener != null) {
				m_BoardListener.BoardEventListener(sMessageType, m.getData());
			}
		}
	}
	
	public void setBoardEventHandler(BubbleGame.BoardListener oNewListener) {
		m_BoardListener = oNewListener;
	}
		
	private Context m_Context;
	
	//Data Handling Constructs
	private List<BubbleObject> m_aColorImages;
	private Map<Integer,OverlayObject> m_aOverlayObjects;
	BubbleGame.BoardListener m_BoardListener = null;
	BubbleGame.NewLiveListener m_NewLiveListener = null;
	
	//The m_iScore
	private int m_iScore = 0;

	//Saved thread state for when the surface is recreated
	private Bundle oThreadSavedState = null;
	
	//Undo Button Object
	private Button m_UndoButton;
	private TextView m_ScoreText;
	
	//Thread Data
	private static BurstThread m_Thread;
	
	private NumberFormat m_nf;
	
	//Sound Handler
	private SoundManager m_oSoundManager;
	
	private boolean m_bAudioEnabled = true;
	
	/** Constructor */
	public BurstView(Context context, AttributeSet attrs) {

		super(context, attrs);
		
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		
		m_nf = NumberFormat.getInstance();
		
		m_aColorImages = new ArrayList<BubbleObject>();
		
		// Each BubbleObject's list index must equal its id, because saveState stores GetObjectId
		// and restoreState uses it as the index. Id 7 is the multicolour bubble.
		BubbleObject oTempObject = new BubbleObject(0, "yellow", context);
		m_aColorImages.add(0, oTempObject);
		
		oTempObject = new BubbleObject(1, "red", context);
		m_aColorImages.add(1, oTempObject);
		
		oTempObject = new BubbleObject(2, "blue", context);
		m_aColorImages.add(2, oTempObject);
		
		oTempObject = new BubbleObject(3, "green", context);
		m_aColorImages.add(3, oTempObject);
		
		oTempObject = new BubbleObject(4, "purple", context);
		m_aColorImages.add(4, oTempObject);
		
		oTempObject = new BubbleObject(5, "turq", context);
		m_aColorImages.add(5, oTempObject);
		
		oTempObject = new BubbleObject(6, "grey", context);
		m_aColorImages.add(6, oTempObject);
		
		oTempObject = new BubbleObject(7, "multicol", context);
		m_aColorImages.add(7, oTempObject);

		
		//Add Overlay Objects
		m_aOverlayObjects = new HashMap<Integer,OverlayObject>();
		
		// Keys equal overlay ids for the same reason. Id 8 is used only for drop holders, and id 6
		// marks bombs in setSelectedIterate.
		m_aOverlayObjects.put(1, 
				new OverlayObject(1, "times2", context));
		m_aOverlayObjects.put(2, 
				new OverlayObject(2, "times3", context));
		m_aOverlayObjects.put(3, 
				new OverlayObject(3, "times5", context));
		m_aOverlayObjects.put(4, 
				new OverlayObject(4, "addlive", context));
		m_aOverlayObjects.put(6, 
				new OverlayObject(6, "bomb", context));
		m_aOverlayObjects.put(7, 
				new OverlayObject(7, "clock", context));
		m_aOverlayObjects.put(8, 
				new OverlayObject(8, "drop_holder", context));
		
		// create burst thread object with, with handler for messages
		m_Thread = new BurstThread(holder, context, new ThreadHandler()); 
		
		m_UndoButton = null;
		
		m_oSoundManager = new SoundManager(); 
		m_oSoundManager.initSounds(context.getApplicationContext());
		// Sound ids match the PlaySound calls: 0 to 4 pops, 6 shift, 7 select, 8 drop, 9 countdown
		// beep.
		m_oSoundManager.addSound(0, R.raw.pop1);
		m_oSoundManager.addSound(1, R.raw.pop2);
		m_oSoundManager.addSound(2, R.raw.pop3);
		m_oSoundManager.addSound(3, R.raw.pop4);
		m_oSoundManager.addSound(4, R.raw.pop5);
		m_oSoundManager.addSound(5, R.raw.click);
		m_oSoundManager.addSound(6, R.raw.pagechange);
		m_oSoundManager.addSound(8, R.raw.drop);
		m_oSoundManager.addSound(9, R.raw.beep);
		m_oSoundManager.addSound(7, R.raw.select);
		
		// make sure we get key events
		setFocusable(true);
	}
	
	/**
	 * The thread field is static, so this returns the thread of the most recently constructed
	 * view.
	 */
	public static BurstThread getThread() {
		return m_Thread;
	}

	/**
	 * Standard override to get key-press events.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		return m_Thread.doKeyDown(keyCode, msg);
	}

	/**
	 * Standard override to get key-up events.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		return m_Thread.doKeyUp(keyCode, msg);
	}

	/**
	 * Standard override to get touch-press events.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		return m_Thread.doTouchEvent(e);
	}
	/**
	 * Sets the score and updates the score text view
	 */
	public void setScore(int iScore){
		m_iScore = iScore;
		if(m_ScoreText != null) {
			m_ScoreText.setText(m_nf.format(m_iScore));
		}
    		
	}
	
	public int getScore() {
		return m_iScore;
	}

	
    /**
     * Standard window-focus override. Notice focus lost so we can pause on
     * focus lost. e.g. user switches to take a call.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // pause acts only from STATE_RUNNING.
        if (!hasWindowFocus) { 
        	m_Thread.pause();
        }
    }
    
    public void setUndoButton(Button undoButton) {
    	m_UndoButton = undoButton;
    }
    
    public void setScoreTextView(TextView textView) {
    	m_ScoreText = textView;
    }

	/* Callback invoked when the surface dimensions change. */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		m_Thread.setSurfaceSize(width, height);
	}

	/*
	 * Callback invoked when the Surface has been created and is ready to be
	 * used.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
        // A Thread can be started only once, so a finished thread is replaced and given the state
        // saved in surfaceDestroyed. The new thread's constructor resets the game through
        // setGameAttribs, and restoreState then overwrites that.
        if (m_Thread.getState() == Thread.State.TERMINATED) {
        	m_Thread = new BurstThread(holder, m_Context, new ThreadHandler());
        	
        	// restore game state from bundle
        	if (oThreadSavedState != null) {
        		m_Thread.restoreState(oThreadSavedState);
        	}
        }
		
		// start the thread here so that we don't busy-wait in run()
		// waiting for the surface to be created
		m_Thread.setRunning(true);
		m_Thread.start();
	}
	
	/* 
	 * Enable or disable Audio
	 * @param bIsEnabled
	 */
	public void SetAudioEnabled(boolean bIsEnabled) {
		m_bAudioEnabled = bIsEnabled;
	}

	/*
	 * Callback invoked when the Surface has been destroyed and must no longer
	 * be touched. WARNING: after this method returns, the Surface/Canvas must
	 * never be touched again!
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// we have to tell thread to shut down & wait for it to finish, or else
		// it might touch the Surface after we return and explode
		boolean retry = true;
		m_Thread.setRunning(false);
		// The join is retried until it succeeds. State is saved only after the thread has stopped,
		// so no frame changes it while it is copied.
		while (retry) {
			try {
				m_Thread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
		
		oThreadSavedState = new Bundle();
		m_Thread.saveState(oThreadSavedState);
	}
	
	/**
	 * Get the bubble object for a color index
	 * @param iColor color index
	 * @return the bubble object of that color
	 */
	public BubbleObject getColor(int iColor) {
		
		// Throws for an index past the last image.
		if(m_aColorImages.size() < iColor + 1) {
			throw new RuntimeException(new Exception("BubbleBurst: getColor Too Big"));
		}
		
		return m_aColorImages.get(iColor);
	}
	
}
