/*
 * Runs a bubble-shooting game as a state machine that is driven from paint. run repaints about
 * every 60 ms. Each paint first draws the screen for the current state number, then a second
 * switch reads the keys recorded by PlatformKeys and calls setState to choose the next state.
 * Startup loads assets in steps (state 1), shows a splash (0) and then the main menu (12). A game
 * loads in state 2, draws once in state 3, waits for movement and a throw in states 4 and 5, flies
 * the bubble in state 6 and animates chains and falling bubbles in state 7. State 10 plays a
 * balloon interlude before game over (8) or level end (11). All game data lives in static fields:
 * the colour grid, Vectors of Movers with parallel frame counters, and counters for the score
 * table. Settings and the unlocked level are kept in a record store through syncSettings.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class BubbleCanvas extends FullCanvas implements Runnable {

	/**
	 * Screen number that both switches in paint dispatch on. It is only ever changed through
	 * setState.
	 */
	private static int state;
	/**
	 * State saved when play (states 4 to 7) is paused. While state is 9, setState accepts only
	 * this value or the main menu 12.
	 */
	private static int pausedState;
	private static long lastFrameTime;
	/**
	 * Indexed as grid[row][column]. 0 is empty, a positive value is a colour (its palette is value
	 * minus 1), -1 is the bubble that takes on the colour it hits, and -2 is the bomb.
	 */
	private static int[][] grid;
	private static int gridLeft;
	protected static int gridTop;
	private static int rowCount;
	protected static int columnCount;
	/**
	 * Y of the top of the last grid row, and the red line the player sees. A thrown bubble is
	 * tested against the grid only above this line, and states 4 and 5 clip drawing below it.
	 */
	private static int dangerLineY;

	
	/**
	 * Horizontal centre of the player. Collision rectangles start at sceneX minus half the player
	 * width.
	 */
	private static int sceneX;
	/**
	 * Bottom edge of the player, which is the top of the HUD. It is set in initStage.
	 */
	private static int sceneY;
	/**
	 * X that the player is walking toward. It equals sceneX while the player stands still, and
	 * updateMovement closes the gap a few pixels per frame.
	 */
	private static int targetX;

	private static boolean facingRight;
	/**
	 * Hand offsets taken from the last frames of the launch sequences in resetLevel.
	 * updateMovement subtracts them so that the thrown bubble stays inside the grid edges.
	 */
	private static int rightLimit=0;
	private static int leftLimit= 0;

	private static int forceBarX;
	private static int forceBarY;

	
	/**
	 * Fill height of the force bar in pixels, 0 to 30. Frames 3 pixels at a time while select is
	 * held, and is reset to 0 in state 4.
	 */
	private static int forceBar;

	/**
	 * Set when select is released, so the bar stops filling while the throw animation finishes.
	 */
	private static boolean forceHeld=false;

	/**
	 * The single bubble in flight after a throw. It is replaced on each level load.
	 */
	private Mover aimBubble;

	
	/**
	 * Three-bubble queue. The current bubble is held and thrown; next and following are shown in
	 * the HUD and move up one place after each throw.
	 */
	private static int currentBubble;
	private static int nextBubble;
	private static int followingBubble;

	/**
	 * Set at launch and consumed by the next state-4 paint, which rotates the queue and redraws
	 * the HUD strip once.
	 */
	private static boolean shotPending=false;
	/**
	 * Cell index written by checkCollision: the grid bubble that was hit, or the top-row cell that
	 * was reached.
	 */
	private static int cursorCell;
	/**
	 * Hit flash: hitActive lasts 6000 ms from hitStartTime, and hitFrame counts the frames drawn,
	 * the first 3 using the hit sequence.
	 */
	private static boolean hitActive=false;
	private static long hitFrame=0;
	private static long hitStartTime =0;
	/**
	 * movementSprite sequence now playing. The code uses 0/1 for walking right/left, 4/7 for
	 * running right/left, 2/3 for the throw, 5/6 for the wind-up, 8/9 for the hit and 12/13 for
	 * standing.
	 */
	private static int movementMode;

	private static BitmapFont movementSprite;
	private static BitmapFont bubbleSprite;
	private static BitmapFont smallFont;
	private static BitmapFont congratsSprite;
	private static BitmapFont generalFont;
	private static BitmapFont heartSprite;
	private static BitmapFont groundBlastSprite;
	private static BitmapFont powerSprite;
	private static BitmapFont font;
	private static Image arrowImage;
	private static Image backgroundImage;
	private static Image menuBackground;
	private static Image developerLogo;
	private static Image publisherLogo;
	private static int backgroundIndex=1;
	private static BitmapFont hudSprite;

	
	private static Image splashImage=null;
	private static int marginX;
	private static int marginY;
	private static long blinkFrame;

	
	/**
	 * Step counter shared by the asset loader (state 1) and the level loader (state 2). Negative
	 * steps are no-ops, which gives one or two frames of loading screen before any real work
	 * starts.
	 */
	private static int loadStep=-2;

	
	/**
	 * Per-level counters shown by drawScoreTable and cleared in resetLevel.
	 */
	private static int poppedCount;
	private static int fallenCount;
	private static int starCount;
	private static int heartCount;
	private static int skullCount;
	private static int maxChain;
	private static int hitCount;
	/**
	 * One flag per hint dialog 0 to 8. helpSeen is set when the hint is dismissed. tutorialDone
	 * stays true until the one-time redraw after that hint has run.
	 */
	private static boolean[] helpSeen;
	private static boolean[] tutorialDone;
	private static boolean tutorialOn=true;
	private static boolean soundOn=true;
	/**
	 * Levels run 1 to maxLevel. currentLevel moves in level select, and unlockedLevel limits which
	 * levels can start.
	 */
	private static int maxLevel=10;
	private static int unlockedLevel=1;
	private static int currentLevel=1;
	/**
	 * True when play starts from level select, so resetLevel fills the grid from LevelData instead
	 * of random colours.
	 */
	private static boolean customLevels=false;
	/**
	 * Makes the level advance in state 11 happen only once, though that state is painted on many
	 * frames.
	 */
	private static boolean levelPassed=false;
	

	
	private static Graphics screenGraphics;
	
	/**
	 * Paging state for drawDialog. textLines holds the wrapped text of the open dialog until it is
	 * dismissed or reset by a menu choice.
	 */
	private static int textScroll=0;
	private static String[] textLines;
	private static boolean textOverflow=false;
	private static int visibleTextLines=0;
	
	/**
	 * State entered once the balloon interlude of state 10 has finished.
	 */
	private static int nextState;

	
	/**
	 * Layout cursor used by resetLevel to place the interlude balloons. It is reset to -70 after
	 * each layout.
	 */
	private static int balloonX;
	private static int balloonY;
	private static Vector introBalloons  = new Vector();
	private static int introIndex=0;
	
	/**
	 * Menu drawn last. drawMenu compares by reference, so switching to another menu array resets
	 * the selection to 0.
	 */
	private static String[] menuItems;
	private static int menuSpacing=5;
	private static int menuSelection=0;
	
	/**
	 * Sequence that drawPlayer switches to once the current sequence reaches its last frame.
	 */
	private static int movementTarget;
	
	/**
	 * flyingBubbles holds falling Movers: colour tags, or -3 star, -4 heart, -5 skull.
	 */
	private static Vector flyingBubbles  = new Vector();
	/**
	 * Each landing or bouncing Mover has an Integer frame counter at the same index in the
	 * matching frames Vector. The two Vectors must be added to and removed from together.
	 */
	private static Vector landingBubbles = new Vector();
	private static Vector bouncingBubbles  = new Vector();
	private static Vector landingFrames = new Vector();
	private static Vector bouncingFrames = new Vector();
	/**
	 * Cell indices of the chain being popped, stored as decimal strings and parsed back with
	 * Integer.parseInt.
	 */
	private static Vector chainCells =  new Vector();
	
	/**
	 * Stops the empty-grid and game-over checks in state 4 from firing again on later frames. It
	 * is cleared when a new throw starts.
	 */
	private static boolean levelCleared=false;
	
	/**
	 * Power-up effect now playing beside the player: -3 star, -4 heart, -5 skull, 0 none.
	 */
	private static int effectType=0;
	
	/**
	 * Lives left is lives minus livesLost. Both the HUD and the game-over tests use this
	 * difference.
	 */
	private static int livesLost=0;
	
	private static int lives=3;
	
	private static int score=0;
	
	
	/**
	 * One saved clip rectangle for pushClip and popClip. A second push overwrites it, so pushes
	 * cannot nest.
	 */
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	
	
	/**
	 * Frame of the chain pop animation. It counts up to the length of bubble sequence 0, and then
	 * the chain is scored.
	 */
	private static int chainFrame=0;
	
	private static int chainColor;
	
	
	
	/**
	 * Snapshots (colour and pixel position) of the cells a bomb cleared, used to draw their burst
	 * after the grid cells are already zero.
	 */
	private static Vector blastCells =  new Vector();
	
	/**
	 * Cells playing the bomb or multicolour pop animation; -1 means none.
	 */
	private static int pendingBlastCell=-1;
	private static int pendingPopCell=-1;
	
	private static int blastFrame;
	
	/**
	 * Cell indices, chosen in resetLevel, that release a star, heart or skull when cleared. Used
	 * entries become -1.
	 */
	private static   int[] starSpawnCells;
	private static   int[] heartSpawnCells;
	private static  int[] skullSpawnCells;

	
	
	/**
	 * GameConstants.screenWidth and screenHeight receive the canvas width and height, and every
	 * layout below uses them.
	 */
	public BubbleCanvas() {
		GameConstants.screenWidth = getWidth();
		GameConstants.screenHeight =  getHeight();
		System.out.println("width:" + GameConstants.screenWidth);
		System.out.println("height:" +GameConstants.screenHeight);
		// Starting in state 1 makes the first paint begin loading assets.
		state = 1;
		PlatformKeys.init(this);
		
	}

	/**
	 * Called by repaint from run once per frame. Drawing and key handling both happen here, so
	 * game logic advances only as fast as frames are painted.
	 */
	protected final void paint(Graphics g) {
		// When free memory drops below 500 bytes, a garbage collection is requested before
		// drawing.
		if (Runtime.getRuntime().freeMemory()<500) {
				System.gc();
		}
		
		// Each paint's Graphics is kept. Helpers that take no Graphics argument draw through it.
		screenGraphics=g;
		// Narrows the clip for states 4, 5 and 6 so that those frames redraw only the changing
		// area.
		clipToPlayfield(g);
		
		switch (state) {
		case 2: 
			g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight );
			g.setColor(0);
			g.fillRect(0, 0,GameConstants.screenWidth ,GameConstants.screenHeight );
			// Loading screen for a level. initStage runs one step per frame, so the bar and text
			// appear between steps.
			GameUtil.drawProgressBar( g, 3, loadStep, 10, GameConstants.screenHeight  - 8, (GameConstants.screenWidth - 20),6);
			font.drawString( g, "LOADING..",GameConstants.screenWidth >> 1, GameConstants.screenHeight  - 10 - font.getLineHeight(), 3);
			initStage( loadStep);
			// Step 2 is the last step. loadStep returns to -1 so that the next level load starts
			// over.
			if ( loadStep == 2) {
				loadStep = -1;
				setState(3);
			} else {
				loadStep++;
			}
			break;
		case 0:
			g.drawImage(splashImage, splashImage.getWidth() >> 1, GameConstants.screenHeight  - splashImage.getHeight() -  marginY, 17);
			drawBorder( g , 4654632);
			// blinkFrame goes up by one every frame, so the prompt is shown on every other frame.
			if (blinkFrame % 2 == 0) {
				font.drawString( g, "PRESS ANY KEY", GameConstants.screenWidth >> 1, GameConstants.screenHeight  >> 1, 7);
			}
			++blinkFrame;
			// A key test with a combined mask leaves the splash for the main menu and frees the
			// splash image.
			if (PlatformKeys.isPressed( 1032191)) {
				setState(12);
				SoundPlayer.stopIfPlaying();
				PlatformKeys.reset();
				splashImage=null;
			}
			break;
		case 1:
			// The small font is loaded before anything else because this loading screen itself
			// draws text with it.
			if (font==null) {
				font=new BitmapFont();
				font.loadFont( BitmapFont.readResource("/smallfont.GT"), "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.'=-+:*!#", true);
			}
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
			GameUtil.drawProgressBar( g, 8, loadStep, 10, GameConstants.screenHeight  - 8, (GameConstants.screenWidth - 20),6);
			font.drawString( g, "LOADING..", GameConstants.screenWidth >> 1, (GameConstants.screenHeight  - 10) - font.getLineHeight(), 3);
			try {
				// Logos are created on the first pass and drawn on later passes. loadAssets is
				// called with -2 and -1 first, which do nothing, so the logos show before real
				// loading starts.
				if (developerLogo==null) {
					developerLogo=Image.createImage("/twistgames.png");
					publisherLogo=Image.createImage("/astute.png");
				} else {
					int tH=developerLogo.getHeight()+publisherLogo.getHeight()+4;
					g.drawImage(developerLogo, (GameConstants.screenWidth-developerLogo.getWidth()) >> 1, (GameConstants.screenHeight-tH) >> 1, 0);
					g.drawImage(publisherLogo, (GameConstants.screenWidth-publisherLogo.getWidth()) >> 1, ((GameConstants.screenHeight-tH) >> 1)+developerLogo.getHeight()+2, 0);
				}
				loadAssets( loadStep++);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// loadStep reaches 9 after step 8 has run. The logos are released and the sound
			// setting read from storage is applied.
			if (loadStep==9) {
				loadStep=-1;
				publisherLogo=null;
				developerLogo=null;
				refreshSoundLabel();
				setState(0);
				SoundPlayer.requestSound(0);
				blinkFrame = System.currentTimeMillis();
			}
			break;
		case 3:
			// Draws the whole playfield once, then moves straight to the waiting state.
			drawBackground(g);
			drawGrid( g);
			drawDangerLine( g);
			drawPlayer( g);
			drawHud(g);
			setState(4);
			break;
		case 4:
			// Checked only when no throw is in progress. A cleared grid plays the win interlude
			// leading to state 11, and losing all lives ends the game.
			if (!levelCleared) {
				if (gridEmpty()) {
					SoundPlayer.stopIfPlaying();
					SoundPlayer.requestSound(3);
					nextState = 11;
					setState(10);
					levelCleared=true;
				} else if (livesLost == lives) {
					gameOver();
				}
			}
			forceBar=0;
			// After a throw, the queue moves up and a new random colour joins at the back.
			if (shotPending) {
				currentBubble  = nextBubble;
				nextBubble = followingBubble;
				followingBubble = GameUtil.randomBalloonColor();
			}
			drawBackground( g);
			drawChainEffects( g);
			drawPlayer( g);
			updateEffects(g);
			if (shotPending) {
				screenGraphics.setClip(0, GameConstants.screenHeight - GameConstants.hudHeight, GameConstants.screenWidth, GameConstants.hudHeight);
				drawHud( screenGraphics);
				shotPending  = false;
			}
			g.setClip(0, 0,GameConstants.screenWidth,GameConstants.screenHeight);
			drawDangerLine( g);
			// Hints 0, 1 and 2 are shown in turn, because each drawDialog returns true only once
			// its hint is seen. After the third, tutorialDone[0] allows exactly one full redraw,
			// which covers the dialog box. With help off, all three return true at once.
			if (drawDialog(0)) {
				if (drawDialog(1)) {
					if (drawDialog(2)) {
						if (tutorialDone[0]) {
							drawBackground( g);
							drawGrid( g);
							drawPlayer( g);
							updateEffects(g);
							drawHud( screenGraphics);
							drawDangerLine( g);
							tutorialDone[0] = false;
						}
					}
				}
			}
			// Hint 5 explains the bomb and hint 4 the multicolour bubble. Each appears the first
			// time that bubble is held.
			if (currentBubble == -2) {
				if (drawDialog(5)) {
					if (tutorialDone[5]) {
						drawBackground( g);
						drawGrid( g);
						drawPlayer( g);
						updateEffects(g);
						drawHud( screenGraphics);
						drawDangerLine( g);
						tutorialDone[5] = false;
					}
				}
			}
			if (currentBubble == -1) {
				if (drawDialog(4)) {
					if (tutorialDone[4]) {
						drawBackground( g);
						drawGrid( g);
						drawPlayer( g);
						updateEffects(g);
						drawHud( screenGraphics);
						drawDangerLine( g);
						tutorialDone[4] = false;
					}
				}
			}
			break;
		case 5:
			drawBackground( g);
			// Redraws only the held bubble at the hand position, since the launch point follows
			// the wind-up frames.
			pushClip( launchX(), launchY(), bubbleSprite.getFrameWidth(0), bubbleSprite.getFrameHeight(0));
			drawBubble( currentBubble, launchX(), launchY(), g);
			popClip();
			drawPlayer( g);
			// The bar grows 3 pixels a frame and drops to 0 on the frame after it reaches 30, so
			// it cycles 0, 3, ... 27, 30, 0 until select is released.
			if (!forceHeld) {
				if (forceBar ==  30) {
					forceBar=0;
				} else if (forceBar + 3 > 30) {
					forceBar = 30;
				} else {
					forceBar += 3;
				}
			}
			g.setClip(forceBarX, forceBarY, 8, 30);
			drawBackground(g);
			// The clip shows only the bottom forceBar pixels of the bar: green is the top half,
			// red the bottom. For example, forceBar 20 clips from forceBarY+10, showing 5 green
			// rows and 15 red ones.
			g.setClip(forceBarX, forceBarY + 30 - forceBar, 8, forceBarY + 30);
			g.setColor(0x00FF00);
			g.fillRect(forceBarX, forceBarY, 8, 15);
			g.setColor(0xFF0000);
			g.fillRect(forceBarX, forceBarY + 15, 8, 15);
			g.setClip(forceBarX, forceBarY, 8, 30);
			g.setColor(0xffffff);
			g.drawRect(forceBarX, forceBarY, 7, 15);
			g.drawRect(forceBarX, forceBarY + 15, 7, 14);
			g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
			drawDangerLine( screenGraphics);
			g.setClip(  launchX(),  launchY(),  bubbleSprite.getFrameWidth(0),   bubbleSprite.getFrameHeight(0));
			break;
		case 6:
			// The flying bubble moves one step per frame before anything is drawn or tested.
			aimBubble.step();
			clipToPlayfield(g);
			drawBackground( g);
			drawGrid( g);
			drawHud( g); 
			// Redraws the strip holding the player, whose frame may be taller than the playfield
			// clip.
			pushClip( 0, sceneY - playerHeight() - 15, GameConstants.screenWidth, playerHeight() + 15);
			drawBackground( g);
			drawPlayer( g);
			drawHud( g); 
			popClip();
			 
			drawChainEffects( g);
			pushClip( 0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
			drawDangerLine( g);
			popClip();
			drawBubble( currentBubble, aimBubble.x, aimBubble.y, g);
			g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
			int collisionType;
			if ((collisionType = checkCollision( aimBubble, bubbleSprite.getFrameWidth(0), bubbleSprite.getFrameHeight(0))) != -1) {
				// checkCollision can reach onPlayerHit, and that can call gameOver, which moves
				// to state 10. Both guards stop the collision handling below from overwriting that
				// transition.
				if (state != 8) {
					if (state != 10) {
						// Hit a grid bubble. The new bubble's place is the cell directly below the
						// hit one, because indices step by columnCount per row.
						if (collisionType == 8) {
							if (currentBubble == -2) {
								// The bomb is centred on the hit cell. startBlast takes the cell
								// below and subtracts a row itself.
								startBlast(cursorCell + columnCount);
								dropFloatingBubbles();

								if ( flyingBubbles.size() > 0) {
									setState(7);
								} else {
									setState(4);
								}
							} else if (currentBubble != -1 
									&& !hasNeighbourOfColor(cursorCell + columnCount, currentBubble)) {
								setState(4);
								placeBubble(GameUtil.rowOf(cursorCell), GameUtil.columnOf(cursorCell));
								g.setClip(0, 0,GameConstants.screenWidth,GameConstants.screenHeight - GameConstants.hudHeight);
								drawBackground( g);
								drawGrid( g);
								drawDangerLine( g);
								drawPlayer( g);
								drawHud( g);
							} else {
								// The multicolour bubble takes the colour of the bubble it struck
								// before the chain is searched.
								if (currentBubble == -1) {
									int row=GameUtil.rowOf(cursorCell);
									int col=GameUtil.columnOf(cursorCell);
									currentBubble  = grid[ row][col];
								}
								// The chain starts at the cell below the hit and spreads through
								// same-coloured neighbours. dropFloatingBubbles then clears it and
								// releases unsupported bubbles, and state 7 animates any that
								// fall.
								shootBubble(cursorCell + columnCount, currentBubble);
								dropFloatingBubbles();
								if (flyingBubbles.size() > 0) {
									setState(7);
								} else {
									setState(4);
								}
								g.setClip(0,0,GameConstants.screenWidth,GameConstants.screenHeight - GameConstants.hudHeight);
								drawBackground( g);
								drawGrid( g);
								drawDangerLine( g);
								drawPlayer( g);
								drawHud( g);
							}
						} else if (collisionType == 6) {
							if (currentBubble == -2) {
								startBlast(cursorCell);
								dropFloatingBubbles();
							    if (flyingBubbles.size() > 0) {
							        setState(7);
							    } else {
							        setState(4);
							    }
							} else if (currentBubble == -1) {
							    pendingPopCell = cursorCell;
							    powerSprite.resetSequence(6);
							    setState(4);
							} else {
								// Row -1 makes placeBubble write into row 0, and the chain is
								// searched from that cell.
								placeBubble(-1, GameUtil.columnOf(cursorCell));
								if (hasNeighbourOfColor(cursorCell, currentBubble)) {
									shootBubble(cursorCell, currentBubble);
									dropFloatingBubbles();
									if (flyingBubbles.size() > 0) {
										setState(7);
									} else {
										setState(4);
									}
								} else {
									setState(4);
								}
								g.setClip(0, 0,GameConstants.screenWidth,GameConstants.screenHeight - GameConstants.hudHeight);
								drawBackground( g);
								drawGrid( g);
								drawDangerLine( g);
								drawPlayer( g);
								drawHud( g);
							}
						} else {
							setState(4);
						}
					}
				}
			}
			break;
		case 7:
			drawBackground( g);
			drawGrid( g);
			drawDangerLine( g);
			drawPlayer( g);
			// While the hint for falling balls or for a power-up on screen is open, the fall
			// animation is held, and only the chain frame is drawn.
			if (chainCells.size() > 0 && !helpSeen[3] && tutorialOn) {
				drawHud( g);
				// Draws the chain frozen at its current frame so it stays visible behind the hint.
				for (int i = 0; i < chainCells.size(); ++i) {
					int ind=Integer.parseInt(chainCells.elementAt(i).toString());
					int cr=GameUtil.rowOf(ind);
					int cc=GameUtil.columnOf(ind);
					bubbleSprite.setPalette(chainColor - 1);
					bubbleSprite.drawSequenceFrame( g, 0, chainFrame, gridLeft + cc * bubbleSprite.getFrameWidth(0), gridTop + cr * bubbleSprite.getFrameHeight(0), 0);
				}
				drawDialog(3);
			} else if (tutorialOn && !helpSeen[6] && hasFlyingBubble(-3)) {
				drawHud( g);
				for (int i = 0; i < chainCells.size(); ++i) {
					int ind=Integer.parseInt(chainCells.elementAt(i).toString());
					int cr=GameUtil.rowOf(ind);
					int cc=GameUtil.columnOf(ind);
					bubbleSprite.setPalette(chainColor - 1);
					bubbleSprite.drawSequenceFrame( g, 0, chainFrame, gridLeft + cc * bubbleSprite.getFrameWidth(0), gridTop + cr * bubbleSprite.getFrameHeight(0), 0);
				}
				drawDialog(6);
			} else if (tutorialOn && !helpSeen[7] && hasFlyingBubble(-4)) {
				for (int i = 0; i < chainCells.size(); ++i) {
					int ind=Integer.parseInt(chainCells.elementAt(i).toString());
					int cr=GameUtil.rowOf(ind);
					int cc=GameUtil.columnOf(ind);
					bubbleSprite.setPalette(chainColor - 1);
					bubbleSprite.drawSequenceFrame( g, 0, chainFrame, gridLeft + cc * bubbleSprite.getFrameWidth(0), gridTop + cr * bubbleSprite.getFrameHeight(0), 0);
				}
				drawDialog(7);
				drawHud( g);
			} else if (tutorialOn && !helpSeen[8] && hasFlyingBubble(-5)) {
				for (int i = 0; i < chainCells.size(); ++i) {
					int ind=Integer.parseInt(chainCells.elementAt(i).toString());
					int cr=GameUtil.rowOf(ind);
					int cc=GameUtil.columnOf(ind);
					bubbleSprite.setPalette(chainColor - 1);
					bubbleSprite.drawSequenceFrame( g, 0, chainFrame, gridLeft + cc * bubbleSprite.getFrameWidth(0), gridTop + cr * bubbleSprite.getFrameHeight(0), 0);
				}
				drawDialog(8);
				drawHud( g);
			} else {
				// Normal frame: advance the chain, move the falling bubbles, then resolve landings
				// and catches.
				drawChainEffects( g);
				drawFlyingBubbles( g);
				collideFlyingBubbles( g);
				updateEffects(g);
				drawHud( g);
				updateMovement();
				// Play resumes only after every fall, landing, bounce and power-up effect has
				// finished. The state-8 check keeps a game over caused by a catch this frame.
				if ((effectType == 0 || effectType == -1) && bouncingBubbles.size() == 0 && landingBubbles.size() == 0 && flyingBubbles.size() == 0) {
					if (state != 8) {
						setState(4);
					}
				}
			}

			break;
		case 8:
			generalFont.setPalette(3);
			drawTextBox( g, GameConstants.gameOverMessages);
			// The first label is drawn at the right edge and the second at the left. The key
			// handling below maps the right soft key to retry and the left to the menu.
			drawSoftKeys("RETRY", "MENU");
			break;
		case 9:
			// Labels are rebuilt every frame so that a toggle shows at once, and the sound label
			// also switches the player on or off.
			refreshSoundLabel();
			refreshHelpLabel(); 
			drawMenu(GameConstants.pauseMenuItems);
			drawSoftKeys(null, "SELECT");
			break;
		case 10:
			drawIntroBalloons( g);
			break;
		case 11:
			generalFont.setPalette(2);
			// Advances only when the finished level was the newest unlocked custom level below
			// maxLevel. For example, completing level 3 with 3 unlocked makes current and unlocked
			// both 4. Any other finish shows the win message.
			if (levelPassed || (customLevels && currentLevel == unlockedLevel && currentLevel < maxLevel)) {
				if (!levelPassed) {
					++currentLevel;
					++unlockedLevel;
					levelPassed=true;
				}
				drawTextBox( g, GameConstants.levelMessages);
			} else {
				drawTextBox( g, GameConstants.winMessages);
			}
			drawSoftKeys("SCORE", null);
			break;
		case 12:
			drawMenu(GameConstants.mainMenuItems);
			drawSoftKeys(null, "SELECT");
			break;
		case 13:
			refreshSoundLabel();
			refreshHelpLabel();
			drawMenu(GameConstants.optionsMenuItems);
			drawSoftKeys("BACK", null);
			break;
		case 14: 
			drawScoreTable( g);
			break;
		case 15: 
			drawDialog(10);
			drawSoftKeys("BACK", null);
			break;
		case 16: 
			drawDialog(11);
			drawSoftKeys("BACK", null);
			break;
		case 17: 
			drawBottomImage(menuBackground); 
			drawBorder( screenGraphics , 4654632);
			// '^' marks a line break for drawWrappedText. Palette 1 marks an unlocked level.
			String levS="< LEVEL " + currentLevel + " >^^" ;
			boolean up;
			if (currentLevel > unlockedLevel) {
				levS+="LOCKED";
				up=false;
			} else {
				levS+="UNLOCKED";
				up=true;
			}
			generalFont.setPalette(up?1:0);
			generalFont.drawWrappedText( g, levS, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, 7);
			drawSoftKeys("BACK", "SELECT");
			break;
		case 18: 
			drawDialog(12);
			drawSoftKeys("BACK", null);
			break;
		}

		
	    
		switch (state) {
		case 4 :
			// Input is ignored until the first hint is dismissed.
			if (tutorialOn && !helpSeen[0])
				break;
			updateMovement();
			// Select starts the wind-up sequence for the facing direction and fixes the force
			// bar's position.
			if (PlatformKeys.isPressed( PlatformKeys.M_SELECT)) {
				updateForceBarX();
				updateForceBarY();
				if (!facingRight) {
					movementMode = 5;
					movementTarget = 5;
				} else { 
					movementMode = 6;
					movementTarget = 6;
				}
				setState(5);
				levelCleared=false;
			}
			break;
		case 5:
			if (!PlatformKeys.isPressed( PlatformKeys.M_SELECT)) {
				forceHeld = true;
				// the throw animation starts once the current one finishes
				if (!facingRight) {
					if (movementMode != 2 && movementMode != 3) {
						movementTarget = 2;
					}
				} else {
					if (movementMode != 2 && movementMode != 3) {
						movementTarget = 3;
					}
				}
				// The bubble leaves the hand on the last frame of the throw. A fill above 16 shows
				// at least two rows of green and is passed to startLaunch as its flag.
				if (movementMode == 2 || movementMode == 3) {
					if (movementSprite.isLastFrame(movementMode)) {

						aimBubble.startLaunch(launchX(), launchY(), forceBar > 16);
						aimBubble.step();
						shotPending=true;
						forceHeld = false;
						screenGraphics.setClip(forceBarX, forceBarY, 8, 30);
						drawBackground(screenGraphics);
						setState(6);
						// The return skips the rest of paint, so nothing else draws over the new
						// state this frame.
						return;
					}
				}
			}
			break;
		case 6:

			updateMovement();
			break;
		case 15:
		case 18:
		case 16:
			// Help, credits and disclaimer pages all return to the main menu on the key labelled
			// BACK.
			if (PlatformKeys.isPressed(  PlatformKeys.M_RIGHT_SOFTKEY )) {
				setState(12);
				PlatformKeys.reset();
				return;
			}
			break;
		case 14:
			if (PlatformKeys.isPressed(  PlatformKeys.M_LEFT_SOFTKEY )) {
				setState(12);
			} else if (PlatformKeys.isPressed(  PlatformKeys.M_RIGHT_SOFTKEY )) {
				setState(2);
			}
			// Keys are cleared on every frame here, so only presses made during this frame count.
			PlatformKeys.reset();
			return;
		case 13:
			moveMenuSelection();
			if (PlatformKeys.isPressed( PlatformKeys.M_RIGHT_SOFTKEY )) {
				setState(12);
				PlatformKeys.reset();
			}
			// Item 0 is BACK. Items 1 and 2 toggle help and sound with left or right.
			if (PlatformKeys.isPressed( PlatformKeys.M_SELECT ) && menuSelection == 0) {
				setState(12);
				PlatformKeys.reset();
			}
			
			if ((PlatformKeys.isPressed( PlatformKeys.M_LEFT ) || PlatformKeys.isPressed( PlatformKeys.M_RIGHT )) && menuSelection == 1) {
				tutorialOn = !tutorialOn;
				PlatformKeys.reset();
			}
			if ((PlatformKeys.isPressed( PlatformKeys.M_LEFT ) || PlatformKeys.isPressed( PlatformKeys.M_RIGHT )) && menuSelection == 2) {
				soundOn = !soundOn;
				PlatformKeys.reset();
			}
			break;
		case 9:
			moveMenuSelection();
			if ((PlatformKeys.isPressed( PlatformKeys.M_LEFT ) || PlatformKeys.isPressed( PlatformKeys.M_RIGHT )) && menuSelection == 1) {
				tutorialOn = !tutorialOn;
			}
			if ((PlatformKeys.isPressed( PlatformKeys.M_LEFT ) || PlatformKeys.isPressed( PlatformKeys.M_RIGHT )) && menuSelection == 2) {
				soundOn = !soundOn;
			}
			// Resume redraws the whole scene first, since the menu covered it. setState accepts
			// pausedState because the current state is 9.
			if (PlatformKeys.isPressed( PlatformKeys.M_SELECT ) || PlatformKeys.isPressed( PlatformKeys.M_LEFT_SOFTKEY )) {
				switch (menuSelection) {
				case 0:
					screenGraphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
					drawBackground(screenGraphics);					
					drawGrid( screenGraphics);
					drawDangerLine( screenGraphics);
					drawHud( screenGraphics);
					drawPlayer( screenGraphics);
					setState(pausedState);
					break;
				case 3:
					setState(12);
					break;
				case 4:
					mainMidlet.instance.destroyApp(true);
					break;
				}
			}
			PlatformKeys.reset();
			return;
		case 8:
			if (PlatformKeys.isPressed(  PlatformKeys.M_LEFT_SOFTKEY )) {
				setState(12);
			} else if (PlatformKeys.isPressed(  PlatformKeys.M_RIGHT_SOFTKEY )) {
				setState(2);
			} else {
				// With no soft key pressed, the return keeps recorded keys uncleared.
				return;
			}
			PlatformKeys.reset();
			break;
		case 12:
			moveMenuSelection();
			if (PlatformKeys.isPressed( PlatformKeys.M_SELECT ) || PlatformKeys.isPressed( PlatformKeys.M_LEFT_SOFTKEY )) {
				// Items: 0 random levels, 1 level select, 2 options, 3 help, 4 credits, 5
				// disclaimer, 6 exit. The text pages clear textLines so drawDialog wraps fresh
				// text.
				switch (menuSelection) {
				case 0 :
					customLevels=false;
					setState(2);
					break;
				case 1 :
					customLevels=true;
					setState(17);
					break;
				case 2:
					setState(13);
					break;
				case 3:
					textLines=null;
					textScroll=0;
					setState(15);
					break;
				case 4:
					textScroll=0;
					textLines=null;
					setState(16);
					break;
				case 5:
					textScroll=0;
					textLines=null;
					setState(18);
					break;
				case 6:
					mainMidlet.instance.destroyApp(true);
					break;
				}
			}
			PlatformKeys.reset();
			return;
		case 11:
			if (PlatformKeys.isPressed(  PlatformKeys.M_RIGHT_SOFTKEY )) {
				setState(14);
				PlatformKeys.reset();
				return;
			}
			break;
		case 17:
			// Left and right change the level within 1..maxLevel. Start works only for a level up
			// to unlockedLevel.
			if (PlatformKeys.isPressed(PlatformKeys.M_LEFT) && currentLevel > 1) {
				--currentLevel;
			} else if (PlatformKeys.isPressed(PlatformKeys.M_RIGHT) && currentLevel < maxLevel) {
				++currentLevel;
			} else if (PlatformKeys.isPressed( PlatformKeys.M_RIGHT_SOFTKEY)) {
				setState(12);
			} else if (PlatformKeys.isPressed( PlatformKeys.M_LEFT_SOFTKEY) && currentLevel <= unlockedLevel) {
				setState(2);
			}
			PlatformKeys.reset();
			return;
		}
		
		
		
	}

	/**
	 * Keys are recorded here for paint to read on the next frame. The right soft key during play
	 * pauses at once, so the pause does not wait for a paint.
	 */
	protected final void keyPressed(int keyCode) {
		PlatformKeys.press(keyCode, getGameAction(keyCode));
		if (state>=4 && state<=7) {
			if (PlatformKeys.isPressed(  PlatformKeys.M_RIGHT_SOFTKEY)) {
				pausedState=state;
				setState(9);
				PlatformKeys.reset();
			}
		}
	}

	protected final void keyReleased(int keyCode) {
		PlatformKeys.release(keyCode, getGameAction(keyCode));
	}

	/**
	 * Linear search of the falling bubbles for one carrying the given tag. The state-7 hints use
	 * it to find a power-up in flight.
	 */
	private static boolean hasFlyingBubble(int tag) {
		for (int i = 0; i < flyingBubbles.size(); ++i) {
			Mover m = (Mover) flyingBubbles.elementAt(i);
			if (m.getTag() == tag) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Draws a framed text box and returns whether the hint with this id has been dismissed. Paging
	 * keys are handled inside it, so it must be called on each frame the box is shown.
	 */
	private static boolean drawDialog(int dialogId_) {
		int lx;
		int ly;
		int lw;
		int lh;
		screenGraphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		// Ids 10, 11 and 12 are full-screen pages: help, credits and disclaimer. They lie past the
		// end of helpSeen, are never marked as seen and always return false.
		if (dialogId_==10 || dialogId_==11 || dialogId_==12) {
			lx=0;
			ly=0;
			lw=GameConstants.screenWidth-1;
			lh=GameConstants.screenHeight - 4 - font.getLineHeight();
		} else {
			// Hint box centred on screen: one eighth in from each side and one quarter down, half
			// the screen tall. On 240x320 that gives x 30, y 80, 180 by 160.
			lx=GameConstants.screenWidth >> 3;
			ly=GameConstants.screenHeight >> 2;
			lw=GameConstants.screenWidth - ((GameConstants.screenWidth >> 3)<<1);
			lh=GameConstants.screenHeight >> 1;
		}
		// tutorial dialogs that were already seen, or all of them with help off, count as done
		if (dialogId_!=11 && dialogId_!=10 && 12!=dialogId_ && ((dialogId_<helpSeen.length && helpSeen[dialogId_]) || !tutorialOn)) {
			return true;
		}
		screenGraphics.setColor(0);
		screenGraphics.fillRect(lx, ly,lw,lh);
		screenGraphics.setColor(12751880);
		screenGraphics.drawRect(lx, ly, lw, lh);
		int lddeltaY = lh-font.getFrameHeight(1);
		int lly=ly+6;
		// Text is wrapped once, to the box width less 12 pixels of padding, and kept until
		// dismissal or a menu choice clears it.
		if (textLines==null) {
			if (dialogId_==10) {
				textLines=font.wrapText("GENERAL:^^1. PRESS LEFT, RIGHT OR 4, 6 TO MOVE CHARACTER IN LEFT OR RIGHT DIRECTION.^^2. BALLS SHOWED AT LEFT BOTTOM ARE THE UPCOMING AND CURRENT BALL WHICH CHARACTER HAS. WE NEED TO THROW THE BALLOON UP TO THE SAME COLOR BALLOON, TO THROW BALLOON UP KEEP PRESSING MIDDLE KEY OR KEY 5 UNTIL FORCE BAR REACHES TO GREEN THEN RELEASE THE PRESSED KEY.^^3. IF YOU SUCCESSFULLY HIT YOUR BALLOON TO THE SAME COLOR BALLOON THEN A CHAIN WILL IDENTIFY BASED ON THE ADJACENT BALLOONS COLOR OF THE COLLIDED BALLOON AND WHOLE CHAIN WILL BLAST.^^4. IF FALLING BALLOON HITS YOU THEN IT WILL TAKE YOUR LIFE SO MOVE THE CHARACTER TO SAVE IT FROM THE STRIKE OF THE FALLING BALLOON.^^POWERS:^^1. MULTICOLOR BALLOON:  YOU CAN THROW MULTI COLOR BALLOON TO ANY BALLOON . MULTI COLOR BALLOON WILL CHANGE ITS COLOR SAME AS COLLIDED COLOR BALLOON. REMEMBER THAT MULTICOLOR BALLOON HAS TO BE STRIKE DIRECTLY.^^2. BOMB BALLOON:  YOU CAN THROW BOMB BALLOON TO ANY BALLOON. BOMB BALLOON WILL DESTROY ALL THE ADJACENT BALLOON OF THE COLLIDED BALLOON. REMEMBER THAT MULTICOLOR BALLOON HAS TO BE STRIKE DIRECTLY.^^3. STAR BALLOON:  IT WILL GIVE YOU EXTRA 500 POINTS.^^4. HEART BALLOON:  IT WILL GIVE YOU EXTRA LIFE.^^5. SKULL BALLOON:  IT WILL TAKE YOUR LIFE WITH THE SAME THE EFFECT OF TWO FALLING BALLOONS COLLISION.^^GAME OVER:^^YOU WILL HAVE GAME OVER WHEN BUBBLES WILL FALL ON YOUR FACE OR THE BUBBLES AT TOP CROSSES RED LINE.", lw - 12);
			} else if (dialogId_==11) {
				textLines=font.wrapText("SUNNY HOLI BASH^^PUBLISHER BRIGHTLEAF MEDIA^^DEVELOPER PEBBLE STUDIO^^EXECUTIVE PRODUCER^ALEX MORGAN^^LEAD PROGRAMMER^SAM CARTER^^GRAPHICS ARTIST^JORDAN LEE^^2009 COPYRIGHT PEBBLE STUDIO ANYTOWN", lw - 12);
			} else if (dialogId_==12) {
				textLines=font.wrapText("BY RUNNING THIS APPLICATION, YOU DO ACKNOWLEDGE THAT YOU HAVE READ AND ACCEPTED THIS DISCLAIMER. DEVELOPED WITH THE SOLE AIM TO ENTERTAIN, OUR GAMING APPLICATIONS ARE EXCLUSIVELY INVENTIVE AND CREATIVE ENDEAVORS OF OURS. ANY RESEMBLANCE WITH OUR APPLICATIONS SHOULD BE CONSIDERED AS MERELY COINCIDENTAL AND UNINTENTIONAL.", lw - 12);
			} else {
				textLines=font.wrapText(GameConstants.helpTexts[dialogId_], lw - 12);
			}
		}
		
    	// When the text does not fit, four arrow heights are reserved and lines are counted up to
    	// the first count whose height reaches the space. For example, line height 10 and 75
    	// pixels left give 8 lines.
    	if (textLines.length*font.getLineHeight()>lddeltaY) {
    		textOverflow=true;
    		lddeltaY-=(font.getFrameHeight(2)<<2);
    		lly+=font.getFrameHeight(2);
    		visibleTextLines=0;
    		while (visibleTextLines*font.getLineHeight()<lddeltaY) {
    			++visibleTextLines;
    		}
			for (int i = textScroll; i < visibleTextLines+textScroll; ++i) {
				font.drawString( screenGraphics, textLines[i], lx + 6, lly + (i-textScroll) * font.getLineHeight(), 1);
			}
    	} else {
    		for (int i = 0; i < textLines.length; ++i) {
    			font.drawString( screenGraphics, textLines[i], lx + 6, lly + i * font.getLineHeight(), 1);
    		}
    	}
    	if (textOverflow) {
			if (textScroll>0) {
				font.drawFrame(screenGraphics, 2, GameConstants.screenWidth >> 1, ly + 1 , 0); 
			}
			if (textScroll+visibleTextLines<textLines.length) {
				font.drawFrame(screenGraphics, 3, GameConstants.screenWidth >> 1, lly+lddeltaY+font.getFrameHeight(3) , 0); 
			}
			if (PlatformKeys.isPressed(PlatformKeys.M_UP) && textScroll>0) {
				--textScroll;
				PlatformKeys.reset();
			}
			if (PlatformKeys.isPressed(PlatformKeys.M_DOWN) && textScroll+visibleTextLines<textLines.length) {
				++textScroll;
				PlatformKeys.reset();
			}
		}
		if (dialogId_!=10 && dialogId_ != 11 && 12 != dialogId_) {
			font.drawFrame(screenGraphics, 1, lx + (lw >> 1), ly + lh - font.getFrameHeight(1) -1 , 0); 
		}
		// Select or 5 dismisses a hint: it is marked seen and the cached text and scroll are
		// cleared for the next dialog.
		if (12 != dialogId_ && dialogId_ != 11 && dialogId_!=10 && (PlatformKeys.isPressed( PlatformKeys.M_5 ) || PlatformKeys.isPressed( PlatformKeys.M_SELECT ))) {
			helpSeen[dialogId_] = true;
			textScroll=0;
			textLines=null;
			textOverflow=false;
			PlatformKeys.reset();
		}
		if (dialogId_<helpSeen.length) {
			return helpSeen[dialogId_];
		}
		return false;
	}
	
	/**
	 * Plays the losing sound and runs the balloon interlude, which then opens state 8.
	 */
	private void gameOver() {
		SoundPlayer.stopIfPlaying();
		SoundPlayer.requestSound(4);
		nextState = 8;
		setState(10);
	}

	private void drawIntroBalloons(Graphics g) {
		g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		// Draws 5 to 8 more balloons per frame without clearing, so they pile up across frames.
		// The count is cut near the end: with 40 balloons and index 35, a pick of 7 becomes 4 and
		// the interlude ends.
		int ptd = GameUtil.randomInRange(5, 8);
		if (introIndex + ptd >= introBalloons.size() ) {
			ptd = introBalloons.size() - introIndex - 1;
		}
		for (int i = introIndex; i < introIndex + ptd; ++i) {
			BubbleCell ptl = (BubbleCell) introBalloons.elementAt(i);
			congratsSprite.setPalette(ptl.tile );
			congratsSprite.drawFrame( g, GameUtil.randomInRange( 1, 3) - 1, ptl.x, ptl.y, 0);
		}
		introIndex += ptd;
		if (introIndex >= introBalloons.size() - 1) {
			introIndex = 0;
			setState(nextState);
		}
	}

	/**
	 * Joins the lines with '^' breaks, wraps them to the screen width and draws them in a black
	 * band centred vertically, with a row of heart frames along its top and bottom edges.
	 */
	private static void drawTextBox(Graphics g, String[] lines) {
		String l="";
		for (int i = 0; i < lines.length; ++i) {
			if (i!=0)
				l+='^';
			l+=lines[i];
		}
		String[] lns=generalFont.wrapText(l, GameConstants.screenWidth);
		g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		int dY=(generalFont.getLineHeight()*lns.length)+10;
		int ky=(GameConstants.screenHeight-dY)>>1;
		g.setColor(0);
		g.fillRect(0, ky, GameConstants.screenWidth, dY+heartSprite.getFrameHeight(1));
		for (int i = 0; i < GameConstants.screenWidth; i+=heartSprite.getFrameWidth(1)) {
			heartSprite.drawFrame( g, 1, i, ky, 0);
			heartSprite.drawFrame( g, 1, i, ky+ dY+heartSprite.getFrameHeight(1), 0);
		}
		if (lines.length%2==0) {
			generalFont.drawWrappedText( g, l, gridLeft, ky, GameConstants.screenWidth - gridLeft, dY, 7);
		} else {
			 generalFont.drawWrappedText( g, l, gridLeft, ky, GameConstants.screenWidth - gridLeft, dY, 7);
		}
	}

	private static void drawBottomImage(Image img) {
		// Anchor 17 is HCENTER|TOP, so an x of half the image width puts its left edge at 0. The
		// bottom sits marginY above the screen bottom.
		screenGraphics.drawImage(img, img.getWidth() >> 1, GameConstants.screenHeight  - img.getHeight() -  marginY, 17);
	}

	private static void drawScoreTable(Graphics g) {
		int h = font.getLineHeight();
		int h2 = GameConstants.scoreLabels.length * (h + 2) + 4;
		int li = (GameConstants.screenHeight  - h2) >> 1;
		drawBottomImage(menuBackground); 
		drawBorder(screenGraphics,4654632);
		g.setColor(0);
		g.fillRect(marginX, li, GameConstants.screenWidth - (marginX<<1), h2 + 2);
		g.setColor(0);
		g.drawRect(marginX - 1, li - 1, (GameConstants.screenWidth - (marginX<<1) ) + 2, h2 + 2);
		g.drawRect(marginX - 3, li - 3, (GameConstants.screenWidth - (marginX<<1) ) + 6, h2 + 6);
		g.setColor(12751880);
		g.drawRect(marginX - 2, li - 2, (GameConstants.screenWidth - (marginX<<1) ) + 4, h2 + 4);
		font.drawString( g, GameConstants.scoreLabels[0], GameConstants.screenWidth >> 1, li + 2, 3);
		g.setColor(0xffffff);
		g.drawLine(marginX, li + 2 + 1 + h, GameConstants.screenWidth - (marginX<<1) , li + 2 + 1 + h);
		li += 2;
		int ls = 0;
		// The total is built row by row. Worked example: 5 popped, 2 fallen, 1 star and a chain of 4
		// give 150+100+80+500+80 = 910. Hits, hearts and skulls are listed with a multiplier of 0
		// and add nothing. The last label row shows this running total instead of its own value.
		for (int i = 1; i < GameConstants.scoreLabels.length; ++i) {
			String ste = "";
			if (i == 1) {
				ste = ":150";
				ls += 150;
			}
			if (i == 2) {
				ste = ":" + poppedCount + '*' + "20";
				ls += poppedCount * 20;
			}
			if (i == 3) {
				ste = ":" + fallenCount + '*' + "40";
				ls += fallenCount * 40;
			}
			if (i == 4) {
				ste = ":" + hitCount + '*' + "0";
			}
			if (i == 5) {
				ste = ":" + starCount + '*' + "500";
				ls += starCount * 500;
			}
			if (i == 6) {
				ste = ":" + heartCount + '*' + "0";
			}
			if (i == 7) {
				ste = ":" + skullCount + '*' + "0";
			}
			if (i == 8) {
				ste = ":" + maxChain + '*' + "20";
				ls += maxChain * 20;
			}
			if (i == GameConstants.scoreLabels.length - 1) {
				// A divider is drawn above the total row, which is pushed down 2 pixels.
				g.drawLine(marginX, li + ( h + 2) * i + 2, GameConstants.screenWidth - (marginX<<1), li + ( h + 2) * i + 2);
				li += 2;
				ste = ": " + ls;
			}
			font.drawString( g, GameConstants.scoreLabels[i], marginX + 2, li + ( h + 2) * i + 2, 1);
			// Values are left-aligned at a column set by the width of seven W characters, measured
			// from the right margin.
			font.drawString( g, ste, (GameConstants.screenWidth - marginX - font.getStringWidth("WWWWWWW")) - 2, li + ( h + 2) * i + 2, 1);
		}
		drawSoftKeys("RETRY", "MENU");
	}

	private static void drawSoftKeys(String rightSoft_, String leftSoft_) {
		// Bar of one line height plus 4 pixels along the bottom, with a line along its top.
		int h = font.getLineHeight();
		screenGraphics.setColor(0);
		int li = (GameConstants.screenHeight  - 4) - h;
		screenGraphics.fillRect(0, li, GameConstants.screenWidth, h + 4);
		screenGraphics.setColor(12751880);
		screenGraphics.drawLine( 0, li,GameConstants.screenWidth, li);
		if (leftSoft_ != null) {
			font.drawString( screenGraphics, leftSoft_, 2, li + 2, 1);
		}
		if (rightSoft_ != null) {
			font.drawString( screenGraphics, rightSoft_, GameConstants.screenWidth - 2, li + 2, 2);
		}
	}
	
	private static void refreshHelpLabel() {
	String s= "< OFF >";
	if (tutorialOn) {
		s="< ON >";
	}
	// The same labels are written into both the options and pause menu arrays at index 1 and 2, so
	// those items must stay at these positions.
	GameConstants.optionsMenuItems[1]  = "HELP " + s;
	GameConstants.pauseMenuItems[1]  = "HELP " + s;
	}
	
	private static void refreshSoundLabel() {
		String s= "< OFF >";
		if (soundOn) {
			s="< ON >";
			SoundPlayer.enable();
		} else {
			SoundPlayer.disable();
		}
		GameConstants.optionsMenuItems[2]  = "SOUND " + s;
		GameConstants.pauseMenuItems[2]  = "SOUND " + s;
	}

	private static void drawMenu(String[] menu) {
		drawBottomImage(menuBackground); 
		drawBorder(screenGraphics,4654632);
		if (menuItems!=menu) {
			menuItems = menu;
			menuSelection=0;
		}
	    generalFont.setPalette( 0);
	    // The block of items is centred vertically. For example, 7 items with line height 12 and
	    // spacing 5 need 119 pixels, so on a 320 screen they start at 100.
	    int ky = (generalFont.getLineHeight() + menuSpacing) * menuItems.length;
	    ky = (GameConstants.screenHeight  - ky) >> 1;
	    for (int i = 0; i < menu.length; ++i) {
	        if (i == menuSelection) {
	            generalFont.setPalette(1 );
	        } else {
	        	generalFont.setPalette(0);
	        }
	        generalFont.drawString(  screenGraphics, menuItems[i], GameConstants.screenWidth >> 1, ky + (generalFont.getLineHeight() + menuSpacing) * i,  3);
	    }
	}

	/**
	 * Up and down move the selection and wrap at both ends. Keys are cleared after a move so that
	 * one press moves one item.
	 */
	private static void moveMenuSelection() {
		if (PlatformKeys.isPressed( PlatformKeys.M_UP)) {
			if (menuSelection == 0) {
				menuSelection = menuItems.length - 1;
			} else {
				--menuSelection;
			}
			PlatformKeys.reset();
			return;
		}
		if (PlatformKeys.isPressed( PlatformKeys.M_DOWN )) {
			if (menuSelection == menuItems.length - 1) {
				menuSelection = 0;
			} else {
				++menuSelection;
			}
			PlatformKeys.reset();
		}
	}

	/**
	 * When facingRight is true sceneX grows, and when it is false sceneX shrinks. Modes 0 and 1
	 * move 2 pixels per frame and the others 5. The move stops at the grid edge less the hand
	 * offset, and targetX snaps to that edge.
	 */
	private void updateMovement() {
		if (targetX != sceneX) {
			if (!facingRight) {
				if (movementMode == 1) {
					if (sceneX - 2 + leftLimit > gridLeft) {
						sceneX -= 2;
					} else {
						sceneX = gridLeft - leftLimit;
						targetX = sceneX;
					}
				} else {
					if (sceneX - 5 + leftLimit > gridLeft) {
						sceneX -= 5;
					} else {
						sceneX = gridLeft - leftLimit;
						targetX = sceneX;
					}
				}
			} else {
				if (movementMode == 0) {
					if (sceneX + 2 + rightLimit < GameConstants.screenWidth - gridLeft) {
						sceneX += 2;
					} else {
						sceneX = GameConstants.screenWidth - gridLeft - rightLimit   ;
						targetX = sceneX;
					}
				} else {
					if (sceneX + 5 + rightLimit < GameConstants.screenWidth - gridLeft) {
						sceneX += 5;
					} else {
						sceneX = GameConstants.screenWidth - gridLeft - rightLimit   ;
						targetX = sceneX;
					}
				}
			}
		}
		// Once the player reaches or passes the target, the target is pulled onto sceneX, which
		// marks the player as standing.
		if (( !facingRight && sceneX <= targetX) || ( facingRight && sceneX >= targetX)) {
			targetX = sceneX;
		}
		// a key held longer than 100 ms runs, a short press walks
		if (!(movementMode == 7 && targetX != sceneX) && PlatformKeys.heldTime( PlatformKeys.M_LEFT) > 100 && targetX - GameConstants.runSpeed - (playerWidth() >> 1) - gridLeft > 0) {
			targetX = sceneX;
			facingRight = false;
			targetX -= GameConstants.runSpeed;
			movementMode = 7;
			movementTarget = 7;
		} else if (!(targetX != sceneX && movementMode == 4) && PlatformKeys.heldTime( PlatformKeys.M_RIGHT) > 100 && targetX + playerWidth() + GameConstants.runSpeed + gridLeft - rightLimit < GameConstants.screenWidth) {
			targetX = sceneX;
			facingRight = true;
			targetX += GameConstants.runSpeed;
			movementMode = 4;
			movementTarget = 4;
		} else if (movementMode != 4 && ( targetX == sceneX || movementMode != 0)
				&& PlatformKeys.isPressed( PlatformKeys.M_RIGHT) && targetX + playerWidth() + GameConstants.moveSpeed + gridLeft - rightLimit < GameConstants.screenWidth) {
			targetX = sceneX;
			facingRight = true;
			targetX += GameConstants.moveSpeed;
			movementMode = 0;
			movementTarget = 0;
		} else if (movementMode != 7 && (targetX == sceneX || (movementMode != 1))
				&& PlatformKeys.isPressed( PlatformKeys.M_LEFT) && targetX - GameConstants.moveSpeed - (playerWidth()>>1) - gridLeft > 0) {
			targetX = sceneX;
			facingRight = false;
			targetX -= GameConstants.moveSpeed;
			movementMode = 1;
			movementTarget = 1;
		}
		// Standing sets the idle sequence for the facing direction as the next sequence.
		if (targetX == sceneX) {
			if (!facingRight) {
				movementTarget = 12;
			} else if ( facingRight) {
				movementTarget = 13;
			}
		}
		// Walk and run sequences loop by restarting at their last frame. Other sequences finish
		// and hand over to movementTarget in drawPlayer.
		if (movementSprite.isLastFrame(movementMode)) {
			if (movementMode == 1 || movementMode == 0 || movementMode == 7 || movementMode == 4) {
				movementSprite.resetSequence(movementMode);
			}
		}
	}

	private void clipToPlayfield(Graphics sc) {
		switch (state) {
		case 4:
			sc.setClip(0, dangerLineY, GameConstants.screenWidth, GameConstants.screenHeight  - GameConstants.hudHeight - dangerLineY);
			break;
		case 5:
			sc.setClip(0, dangerLineY, GameConstants.screenWidth, GameConstants.screenHeight  - dangerLineY - GameConstants.hudHeight);
			break;
		case 6:
			// The flying bubble's clip starts at the higher of its current and previous y, so the
			// frame erases where it was and draws where it is.
			int tY=Math.min(aimBubble.y,aimBubble.prevY);
			int bY=Math.max(aimBubble.y,aimBubble.prevY)+bubbleSprite.getFrameHeight(0);
			sc.setClip(aimBubble.x, tY, bubbleSprite.getFrameWidth(0), bY + bubbleSprite.getFrameHeight(0));
			break;
		}
	}

	/**
	 * pow is a cell index. If it appears in a spawn list, a falling power-up starts from that cell
	 * and its list entry is overwritten with -1, which matches no cell.
	 */
	private static void spawnPowerups(int pow) {
		int ind;
		if ((ind = GameUtil.indexOfValue( starSpawnCells, pow)) != -1) {
			int row=GameUtil.rowOf(pow);
			int col=GameUtil.columnOf(pow);
			starSpawnCells[ind]=-1;
			Mover mov=new Mover();
			mov.startMove(gridLeft + col * bubbleSprite.getFrameWidth(0), gridTop + row * bubbleSprite.getFrameHeight(0));
			mov.setTag(-3);
			flyingBubbles.addElement(mov);
		}
		if ((ind = GameUtil.indexOfValue( heartSpawnCells, pow)) != -1) {
			int row=GameUtil.rowOf(pow);
			int col=GameUtil.columnOf(pow);
			heartSpawnCells[ind]=-1;
			Mover mov=new Mover();
			mov.startMove(gridLeft + col * bubbleSprite.getFrameWidth(0), gridTop + row * bubbleSprite.getFrameHeight(0));
			mov.setTag(-4);
			flyingBubbles.addElement(mov);
		}
		if ((ind = GameUtil.indexOfValue( skullSpawnCells, pow)) != -1) {
			int row=GameUtil.rowOf(pow);
			int col=GameUtil.columnOf(pow);
			skullSpawnCells[ind]=-1;
			Mover mov=new Mover();
			mov.startMove(gridLeft + col * bubbleSprite.getFrameWidth(0), gridTop + row * bubbleSprite.getFrameHeight(0));
			mov.setTag(-5);
			flyingBubbles.addElement(mov);
		}
	}
	
	/**
	 * First clears every chain cell and lets each release a power-up. Then, in one pass from the
	 * top, any bubble whose cell above is empty becomes a falling Mover. Because rows are visited
	 * downward, a whole column below a gap falls in that pass; row-0 bubbles are never dropped.
	 */
	private static void dropFloatingBubbles() {
		for (int i = 0; i < chainCells.size(); ++i) {
			int ii=Integer.parseInt(chainCells.elementAt(i).toString());
			int rr=GameUtil.rowOf(ii);
			int rc=GameUtil.columnOf(ii);
			grid[rr][rc] = 0;
			spawnPowerups(ii);		
			
		}

		for (int i = 1; i < grid.length; ++i) {
			for (int c = 0; c < grid[i].length; ++c) {
				if (grid[i - 1][c] == 0 && grid[i][c] != 0) {
					Mover mov = new Mover();
					mov.startMove(gridLeft + c * bubbleSprite.getFrameWidth(0), gridTop + i * bubbleSprite.getFrameHeight(0));
					mov.setTag(grid[i][c]);
					flyingBubbles.addElement(mov);
					grid[i][c] = 0;
				}
			}
		}
	}

	
	/**
	 * Recursive flood fill from cell r through left, right, lower and upper neighbours of colour
	 * co. Each new cell is added to chainCells before recursing, so no cell is visited twice. The
	 * recursion depth can reach the chain length.
	 */
	private void popChain(int r, int co) {
		for (int i = 1; i <= 4; ++i) {
			if (cellNeighbour( i, r) == co) {
				int c = 0;
				switch (i) {
				case 1 :
					c = r - 1;
					break;
				case 2 :
					c = r + 1;
					break;
				case 3 :
					c = r + columnCount;
					break;
				case 4 :
					c = r - columnCount;
					break;
				}
				String cS = "" + c;
				boolean exists = false;
				for (int k = 0; k < chainCells.size(); ++k) {
					if (cS.equals(chainCells.elementAt(k).toString())) {
						exists = true;
						break;
					}
				}
				if (!exists) {
					chainCells.addElement("" + c);
					popChain( c, co);
				}
			}
		}
	}

	/**
	 * Rebuilds chainCells from cell i, then adds the chain size to poppedCount and keeps the
	 * longest chain. The chain is scored later, in drawChainEffects.
	 */
	private void shootBubble(int i, int colour) {
		chainColor=currentBubble;
		chainCells .removeAllElements();
		chainCells.addElement("" + i);
		popChain( i, colour);

		poppedCount+=chainCells.size();
		if (maxChain<chainCells.size()) {
			maxChain=chainCells.size();
		}
	}

	/**
	 * True when at least one of the four orthogonal neighbours holds the colour. Cells outside the
	 * grid read as -1.
	 */
	private boolean hasNeighbourOfColor(int location, int colour) {
		for (int i = 1; i <= 4; ++i) {
			if (cellNeighbour( i, location) == colour) {
				return true;
			}
		}
		return false;
	}

	/**
	 * locationId 1 is left, 2 right, 3 below, 4 above. It returns the neighbour's grid value, or
	 * -1 when that neighbour falls outside the grid.
	 */
	private static int cellNeighbour(int locationId, int cellIndex) {
		int a=GameUtil.rowOf(cellIndex);
		int c=GameUtil.columnOf(cellIndex);
		switch (locationId) {
		case 1 :
			if (a >= rowCount || c - 1 < 0) {
				return -1;
			} else {
				return grid[a][c - 1];
			}
		case 2 :
			if (a >= rowCount || c + 1 >= columnCount) {
				return -1;
			} else {
				return grid[a][c + 1];
			}
		case 3 :
			if (a + 1 >= rowCount || c >= columnCount) {
				return -1;
			} else {
				return grid[a + 1][c];
			}
		case 4 : 
			if (a - 1 < 0 || c >= columnCount) {
				return -1;
			} else {
				return grid[a - 1][c];
			}
		}
		return -1;
	}

	/**
	 * True only when every cell is 0. State 4 uses it to detect a cleared level.
	 */
	private static boolean gridEmpty() {
		for (int i = 0; i < grid.length; ++i) {
			for (int b = 0; b < grid[i].length; ++b) {
				if (grid[i][b] != 0) {
					return false;
				}
			}
		}
		return true;
	}

	private void placeBubble(int r, int column) {
		boolean bot = true;

		for (int i = 0; i < grid.length; ++i) {
			if (grid[i][column] == 0 && i != grid.length - 1) {
				bot = false;
				break;
			}
		}
		if (bot) {
			gameOver();
			return;
		}
		grid[r + 1][column] = currentBubble;
	}

	/**
	 * Draws one frame of each running animation. Power-up effects play at the force bar position
	 * beside the player and end on their last frame. Landing and bouncing entries advance one
	 * frame per call and are dropped when their counter reaches the length of their sequence.
	 */
	private void updateEffects(Graphics g) {
		if (effectType == -3) {
			if (powerSprite.isLastFrame(4)) {
				effectType = 0;
			} else {
				if(powerSprite.getSequenceIndex(4)==0) {
					SoundPlayer.requestSound(2);
				}
				updateForceBarX();
				updateForceBarY();
				powerSprite.updateAndDrawSequence( g, 4, forceBarX, forceBarY, 0, false);
			}
		} else if (effectType == -4) {
			if (powerSprite.isLastFrame(0)) {
				effectType = 0;
			} else {
				if(powerSprite.getSequenceIndex(0)==0) {
					SoundPlayer.requestSound(2);
				}
				updateForceBarX();
				updateForceBarY();
				powerSprite.updateAndDrawSequence( g, 0, forceBarX, forceBarY, 0, false);
			}
		} else if (effectType == -5) {
			if (powerSprite.isLastFrame(8)) {
				effectType = 0;
			} else {
				if(powerSprite.getSequenceIndex(8)==0) {
					SoundPlayer.requestSound(1);
				}
				updateForceBarX();
				updateForceBarY();
				powerSprite.updateAndDrawSequence( g, 8, forceBarX, forceBarY, 0, false);
			}
		}
		for (int i = 0; i < landingBubbles.size(); ++i) {
			Mover m = (Mover) landingBubbles.elementAt(i);
			int fr = ((Integer) landingFrames.elementAt(i)).intValue();
			// The end frame depends on the tag: power sequence 1 for the bomb, sequence 5 for
			// multicolour, and the ground blast sequence for colours.
			if (m.getTag() == -2 && powerSprite.getSequenceLength(1) == fr || m.getTag() != -1 && m.getTag() != -2 && groundBlastSprite.getSequenceLength(0) == fr || m.getTag() == -1 && powerSprite.getSequenceLength(5) == fr) {
				if (m.getTag() == -1) {
					powerSprite.resetSequence(5);
				}
				landingFrames.removeElementAt(i);
				landingBubbles.removeElementAt(i);
				// Stepping the index back after a removal keeps the next entry from being skipped.
				--i;
			} else {
				
				if (m.getTag() == -2) {
					if (fr == 0) {
						SoundPlayer.requestSound(6);
					}
					powerSprite.drawSequenceFrame( g, 1, fr, m.x, GameConstants.screenHeight  - GameConstants.hudHeight - bubbleSprite.getFrameHeight( 0), 0);
				} else if (m.getTag() == -1) {
					if (powerSprite.getSequenceIndex(5) == 0) {
						SoundPlayer.requestSound(5);
					}
					powerSprite.updateAndDrawSequence( g, 5, m.x, GameConstants.screenHeight  - GameConstants.hudHeight, 0, false);
				} else {
					if (fr == 0) {
						SoundPlayer.requestSound(5);
					}
					groundBlastSprite.setPalette( m.getTag() - 1);
					groundBlastSprite.drawSequenceFrame( g, 0, fr, m.x, GameConstants.screenHeight  - GameConstants.hudHeight, 0);
				}
				landingFrames.removeElementAt(i);
				// Integers cannot be changed, so the counter is replaced at the same index to keep
				// it paired with its Mover.
				landingFrames.insertElementAt(new Integer(++fr), i);
			}
		}
		for (int i = 0; i < bouncingBubbles.size(); ++i) {
			Mover m = (Mover) bouncingBubbles.elementAt(i);
			int fr = ((Integer) bouncingFrames.elementAt(i)).intValue();
			if (m.getTag() == -2 && powerSprite.getSequenceLength(1) == fr || m.getTag() != -1 && m.getTag() != -2 && bubbleSprite.getSequenceLength(0) == fr || m.getTag() == -1 && powerSprite.getSequenceLength(6) == fr) {
				if (m.getTag() == -1) {
					powerSprite.resetSequence(6);
				}
				bouncingFrames.removeElementAt(i);
				bouncingBubbles.removeElementAt(i);
				--i;
			} else {
				
				if (m.getTag() == -2) {
					if (fr == 0) {
						SoundPlayer.requestSound(6);
					}
					powerSprite.drawSequenceFrame( g, 1, fr, m.x, m.y, 0);
				} else if (m.getTag() == -1) {
					if (powerSprite.getSequenceIndex(6) == 0) {
						SoundPlayer.requestSound(5);
					}
					powerSprite.updateAndDrawSequence( g, 6, m.x, m.y, 0, false);
				} else {
					if (fr == 0) {
						SoundPlayer.requestSound(5);
					}
					bubbleSprite.setPalette( m.getTag() - 1);
					bubbleSprite.drawSequenceFrame( g, 0, fr, m.x, m.y, 0);
				}
				bouncingFrames.removeElementAt(i);
				
				bouncingFrames.insertElementAt(new Integer(++fr), i);
			}
		}
	}

	/**
	 * A coloured bubble that reaches the ground scores 40, while a power-up that reaches it just
	 * disappears. Catching a coloured bubble costs a life. A star adds 500, a heart raises
	 * lives up to 9, and a skull uses two lives, capped at the lives left.
	 */
	private void collideFlyingBubbles(Graphics g) {
		
		for (int i = 0; i < flyingBubbles.size(); ++i) {
			Mover m = (Mover) flyingBubbles.elementAt(i);
			// reached marks a Mover that has finished its fall at the ground.
			if (m.reached) {
				if (m.getTag() > 0) {
					score+=40;
					fallenCount++;
					drawHud(g);
					landingBubbles.addElement(m);
					landingFrames.addElement(new Integer(0));
				 }
				flyingBubbles.removeElementAt(i);
				--i;
			} else if (GameUtil.rectsOverlap(m.x, m.y, bubbleSprite.getFrameWidth(0), bubbleSprite.getFrameHeight(0), sceneX - (playerWidth() >> 1), sceneY - playerHeight(), playerWidth(), playerHeight())) {
				if (m.getTag() > 0) { 
					onPlayerHit();
					bouncingFrames.addElement(new Integer(0));
					bouncingBubbles.addElement(m);
					hitCount++;
				} else if (m.getTag() == -3) {
					score+=500;
				    effectType = -3;
				    powerSprite.resetSequence(4);
					starCount++;
				} else if (m.getTag() == -4) {
					if (lives<9) {
						++lives;
					}
					effectType = -4;
					powerSprite.resetSequence(0);
					heartCount++;
				} else if (m.getTag() == -5) {
					livesLost+=2;
					if ( livesLost>lives) {
						livesLost=lives;
					}
				    effectType = -5;
				    powerSprite.resetSequence(8);
					skullCount++;
				}
				flyingBubbles.removeElementAt(i);
				--i;
			}
		}
	}

	// 7: reached the ground, 9: hit the player, 8: hit a grid bubble, 6: reached the top row, -1: still flying
	private int checkCollision(Mover b, int w, int h) {
		// The ground is tested first. A bubble there is queued for the landing animation with its
		// colour as the tag.
		if (b.y + h >= GameConstants.screenHeight  - GameConstants.hudHeight) {
			landingFrames.addElement(new Integer(0));
			b.setTag(currentBubble);
			landingBubbles.addElement(b);
			return 7;
		}
		// The player is tested only once the Mover reports isDone.
		if (b.isDone()) {
			if (GameUtil.rectsOverlap(b.x, b.y, w, h, sceneX - (playerWidth() >> 1), sceneY - playerHeight(), playerWidth(), playerHeight())) {
				onPlayerHit();
				bouncingFrames.addElement(new Integer(0));
				b.setTag(currentBubble);
				bouncingBubbles.addElement(b);
				return 9;
			}
		}
		if (b.y > dangerLineY) {
			return -1;
		}
		// The bubble's centre point is tested against each filled cell. Rows are scanned from the
		// bottom, so the lowest bubble hit is the one chosen.
		int x = b.x + (w >> 1);
		int y = b.y + (h >> 1);
		for (int i = grid.length - 1; i >= 0; --i) {
			for (int l = 0; l < grid[i].length; ++l) {
				if (grid[i][l] == 0) {
					continue;
				}
				if (GameUtil.pointInRect(gridLeft + l * bubbleSprite.getFrameWidth(0), gridTop + i * bubbleSprite.getFrameHeight(0), bubbleSprite.getFrameWidth(0), bubbleSprite.getFrameHeight(0), x, y)) {
					
					cursorCell = GameUtil.indexOf( i, l);
					return 8;
				}
			}
		}
		if (b.y < gridTop + (bubbleSprite.getFrameHeight(0) >> 1)) {
			// The column is rounded from the bubble's centre. For example, gridLeft 8, bubble
			// width 16 and b.x 45 give (37+8)/16, which is column 2.
			cursorCell = GameUtil.indexOf(  0, ((b.x - gridLeft) + (bubbleSprite.getFrameWidth(0) >> 1)) / bubbleSprite.getFrameWidth(0));
			return 6;
		}
		return -1;
	}

	/**
	 * Redraws the lower area, starts the 6000 ms hit flash and takes a life. The last life
	 * triggers gameOver, which the state-6 handler checks afterwards.
	 */
	private void onPlayerHit() {
		screenGraphics.setClip(0, dangerLineY, GameConstants.screenWidth, GameConstants.screenHeight  - dangerLineY);
		drawBackground( screenGraphics);
		drawPlayer( screenGraphics);
		drawHud( screenGraphics);
		hitActive=true;
		hitFrame =0;
		hitStartTime =System.currentTimeMillis();
		++livesLost;
		if (livesLost >= lives) {
			gameOver();
		}
	}

	private static void drawPlayer(Graphics g) {
		
		// A hit shows the hit sequence for its first 3 frames and then normal movement, until 6000
		// ms after the hit.
		if (hitActive) {
			if (hitFrame<3) {			
			if (!facingRight) {
				movementSprite.updateAndDrawSequence( g,8, sceneX, sceneY, 0, false);
				} else { 
				movementSprite.updateAndDrawSequence( g,9, sceneX, sceneY, 0, false);
				}
			} else {
				movementSprite.updateAndDrawSequence( g,movementMode, sceneX, sceneY, 0, false);
			}
			++hitFrame;
			long diff=System.currentTimeMillis() - hitStartTime ;
			if (diff>6000) {
				movementSprite.setPalette( 0);
				hitActive=false;
				hitFrame =0;
				hitStartTime =0;
			} 
		} else {
		movementSprite.updateAndDrawSequence( g,movementMode, sceneX, sceneY, 0, false);
		}
		
		// Sequences change only on their last frame, so a throw or wind-up always finishes before
		// the next one starts.
		if (movementSprite.isLastFrame(movementMode)) {
			if (movementMode != movementTarget) {
				movementMode = movementTarget;
				movementSprite.resetSequence(movementMode);
			}
		}
	}

	/**
	 * Size of the frame now shown in the current sequence, so collision boxes follow the
	 * animation.
	 */
	private static int playerWidth() {
		return movementSprite.getFrameWidth(movementSprite.getSequenceFrameId(movementMode));
	}

	private static int playerHeight() {
		return movementSprite.getFrameHeight(movementSprite.getSequenceFrameId(movementMode));
	}

	private static void drawDangerLine(Graphics sc) {
		sc.setColor(0xFF0000);
		sc.drawLine(marginX, dangerLineY, GameConstants.screenWidth - marginX, dangerLineY);
	}

	private static void pushClip(int x, int y, int w, int h) {
		// Saves the current clip into the single slot. popClip restores it, so each push must be
		// matched by one pop before the next push.
		clipX=screenGraphics.getClipX();
		clipY=screenGraphics.getClipY();
		clipWidth=screenGraphics.getClipWidth();
		clipHeight=screenGraphics.getClipHeight();
		screenGraphics.setClip(x, y, w, h);
	}

	private static void popClip() {
		screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * While paused, any request other than resuming or going to the main menu is dropped, so game
	 * events cannot leave the pause menu. Entering game over clears held keys.
	 */
	private static void setState(int newState) {
		if (state == 9) {
			if (newState == pausedState || newState == 12) {
				state = newState;
			}
		} else {
			state = newState;
		}
		if (newState == 8) {
			PlatformKeys.reset();
		}
	}

	protected static int getBubbleSize() {
		return bubbleSprite.getFrameHeight(0);
	}

	/**
	 * Fills the four margin strips in colour co and outlines the inner area with three nested
	 * rectangles.
	 */
	private static void drawBorder( Graphics sc, int co) {
		sc.setColor(co);
		sc.fillRect(0, 0, GameConstants.screenWidth, marginY); 
		sc.fillRect(0, 0, marginX, GameConstants.screenHeight); 
		sc.fillRect(GameConstants.screenWidth - marginX, 0, marginX, GameConstants.screenHeight); 
		sc.fillRect(0, GameConstants.screenHeight  - marginY, GameConstants.screenWidth, marginY); 
		sc.setColor(0);
		sc.drawRect(marginX - 1, marginY - 1, GameConstants.screenWidth - (marginX<<1) + 2, GameConstants.screenHeight - (marginY<<1) + 2);
		sc.drawRect(marginX - 3, marginY - 3, GameConstants.screenWidth - (marginX<<1) + 6, GameConstants.screenHeight - (marginY<<1) + 6);
		sc.setColor(12751880);
		sc.drawRect(marginX - 2, marginY - 2, GameConstants.screenWidth - (marginX<<1) + 4, GameConstants.screenHeight - (marginY<<1) + 4);
	}

	private static void drawBackground( Graphics g) {
		g.drawImage(backgroundImage, marginX, (GameConstants.screenHeight - backgroundImage.getHeight()) - marginY, 0);
		// backgroundIndex runs from 1 to 5, so the border colour table is read at index 0 to 4.
		drawBorder( g, GameConstants.borderColors[backgroundIndex - 1]);
	}

	/**
	 * Draws three parallel lines, offset down for a horizontal line and right for any other, with
	 * the middle one in the accent colour.
	 */
	private static void drawShadowLine(Graphics g, int xa, int ya, int xb, int yb) {
		int dx = 0;
		int dy = 0;
		if (ya == yb) {
			dy = 1;
		} else {
			dx = 1;
		}
		g.setColor(0);
		g.drawLine(xa, ya, xb, yb);
		g.drawLine(xa + (dx<<1), ya + (dy<<1), xb + (dx<<1), yb + (dy<<1));
		g.setColor(12751880);
		g.drawLine(xa + dx, ya + dy, xb + dx, yb + dy);
	}

	/**
	 * Hand position for the current frame index of the current sequence. Sequence 10 gives the
	 * left offsets and 11 the right; the y always comes from 10.
	 */
	private static int launchX() {
		if (!facingRight) {
			return sceneX + movementSprite.getSequenceX(10, movementSprite.getCurrentIndex(movementMode));
		}
		return sceneX + movementSprite.getSequenceX(11, movementSprite.getCurrentIndex(movementMode));
	}

	private static int launchY() {
		return sceneY + movementSprite.getSequenceY(10, movementSprite.getCurrentIndex(movementMode));
	}

	/**
	 * Each Mover steps once before it is drawn, so collideFlyingBubbles then sees this frame's
	 * positions.
	 */
	private static void drawFlyingBubbles(Graphics g) {
		for (int i = 0; i < flyingBubbles.size(); ++i) {
			Mover m = (Mover) flyingBubbles.elementAt(i);
			m.step();
			drawBubble( m.getTag(), m.x, m.y, g);
		}
	}

	/**
	 * Draws every cell. drawBubble draws nothing for 0, so empty cells leave the background
	 * showing.
	 */
	private static void drawGrid( Graphics g) {
		for (int i = 0; i < grid.length; ++i) {
			for (int l = 0; l < grid[i].length; ++l) {
				int x = gridLeft + l * bubbleSprite.getFrameWidth(0);
				int y = gridTop + i * bubbleSprite.getFrameHeight(0);
				drawBubble( grid[i][l], x, y, g);
			}
		}
	}

	/**
	 * i is one row below the centre cell (above the grid when i is in row 0). The bomb clears the
	 * 3x3 block around it and skips cells outside the grid or already empty. Each cleared cell can
	 * release a power-up.
	 */
	private static void startBlast(int i ) {
		pendingBlastCell = i ;
		int r=GameUtil.rowOf( i) - 1;
		int c=GameUtil.columnOf( i);
		powerSprite.resetSequence(1);
		blastFrame = 0;
		for (int i2 = -1; i2 <= 1; ++i2) {
			for (int l2 = -1; l2 <= 1; ++l2) {
				if (c + l2 >= 0 && c + l2 < columnCount && r + i2 >= 0 && r + i2 < rowCount && grid[r + i2][c + l2] != 0) {
					BubbleCell bc = new BubbleCell();
					bc.tile = grid[r + i2][c + l2];
					bc.x = gridLeft + (c + l2) * bubbleSprite.getFrameWidth(0);
					bc.y = gridTop + (r + i2) * bubbleSprite.getFrameHeight(0);
					blastCells.addElement(bc);
					spawnPowerups(GameUtil.indexOf( r + i2, c + l2));
					grid[r + i2][c + l2] = 0;
				}
			}
		}
	}

	private static void drawChainEffects(Graphics g) {

		
		// After the pop animation ends, each chain cell scores 20, so a chain of 4 adds 80, and
		// the chain is cleared.
		if (chainCells.size() > 0) {
			pushClip( gridLeft, gridTop, GameConstants.screenWidth - 2 * gridLeft, dangerLineY  - gridTop);
			drawBackground( g);
			drawGrid( g);
			if (bubbleSprite.getSequenceLength(0) == chainFrame) {
				score+=20 * chainCells.size();
				drawHud( g);
				chainCells .removeAllElements();
				chainFrame = 0;
			} else {
				for (int i = 0; i < chainCells.size(); ++i) {
					int ind=Integer.parseInt(chainCells.elementAt(i).toString());
					int cr=GameUtil.rowOf(ind);
					int cc=GameUtil.columnOf(ind);
					if (chainFrame == 0) {
						SoundPlayer.requestSound(5);
					}
					bubbleSprite.setPalette( chainColor - 1);
					bubbleSprite.drawSequenceFrame( g, 0, chainFrame, gridLeft + cc * bubbleSprite.getFrameWidth(0), gridTop + cr *  bubbleSprite.getFrameHeight(0), 0);
				}
				++chainFrame;
			}
			popClip();
		}
		boolean clipPushed = false;
		// The grid area is redrawn under the pops once per frame, and the clip is popped at the
		// end only if it was pushed here.
		if (blastCells.size() > 0 || pendingBlastCell != -1 || pendingPopCell != -1) {
			pushClip( gridLeft, gridTop, GameConstants.screenWidth - 2 * gridLeft, dangerLineY  - gridTop);
			drawBackground( g);
			drawGrid( g);
			clipPushed = true;
		}
		if (pendingPopCell != -1) {
			if (powerSprite.isLastFrame(6)) 
				pendingPopCell = -1;
			else {
				int r=GameUtil.rowOf(pendingPopCell);
				int cc=GameUtil.columnOf(pendingPopCell);
				if (powerSprite.getSequenceIndex(6) == 0) {
					SoundPlayer.requestSound(5);
				}
				powerSprite.updateAndDrawSequence( g, 6, gridLeft + cc * bubbleSprite.getFrameWidth(0), gridTop + r *  bubbleSprite.getFrameHeight(0), 0, false);
			}
		}
		// Once the bomb animation ends, its sequence is rewound for the next bomb.
		if (pendingBlastCell != -1) {
			if (powerSprite.isLastFrame(1)) {
				pendingBlastCell = -1;
				powerSprite.resetSequence(1);
			} else {
				int r=GameUtil.rowOf(pendingBlastCell);
				int cc=GameUtil.columnOf(pendingBlastCell);
				if (powerSprite.getSequenceIndex(1) == 0) {
					SoundPlayer.requestSound(6);
				}
				powerSprite.updateAndDrawSequence( g, 1, gridLeft + cc * bubbleSprite.getFrameWidth(0), gridTop + r *  bubbleSprite.getFrameHeight(0), 0, false);
			}
		}
		if (blastCells.size() > 0) {
			if (bubbleSprite.getSequenceLength(0) == blastFrame) {
				blastCells.removeAllElements();
			} else {
				for (int i = 0; i < blastCells.size(); ++i) {
					BubbleCell bc = (BubbleCell) blastCells.elementAt(i);
					bubbleSprite.setPalette( bc.tile - 1);
					bubbleSprite.drawSequenceFrame( g, 0, blastFrame, bc.x, bc.y, 0);
				}
				++blastFrame;
			}
		}
		if (clipPushed) {
			popClip();
		}
	}

	/**
	 * Bottom strip, modY high above the bottom margin: following and next bubbles at the left, the
	 * held bubble in a framed slot, then a black panel with the lives number and meter. The score
	 * is drawn at the top centre.
	 */
	private static void drawHud(Graphics g) {
		g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		int w2 = hudSprite.getFrameWidth(10);
		int modY = Math.max(hudSprite.getFrameHeight(10) , bubbleSprite.getFrameHeight(0)) + 3;
		int l = GameConstants.screenHeight  - marginY - modY;
		drawShadowLine( g, marginX, l, GameConstants.screenWidth - marginX, l);
		hudSprite.drawFrame( g, 6, marginX - 3, l + 1, 0);
		hudSprite.drawFrame( g, 7, (GameConstants.screenWidth - marginX) + 3, l + 1, 0);
		int by = l + ((modY - bubbleSprite.getFrameHeight(0)) >> 1) + 1;
		drawBubble( followingBubble, marginX, by, g);
		drawBubble( nextBubble, marginX + bubbleSprite.getFrameWidth(0), by, g);
		int m = marginX + (bubbleSprite.getFrameWidth(0)<<1) + 1;
		drawShadowLine( g, m, l, m, l + modY);
		hudSprite.drawFrame( g, 8, m + 1, l, 0);
		hudSprite.drawFrame( g, 9, m + 1, l + modY + 3, 0);
		drawBubble( currentBubble, m + 4, by, g);
		m+=5 + bubbleSprite.getFrameWidth(0);
		drawShadowLine( g, m, l, m, l + modY);
		hudSprite.drawFrame( g, 8, m + 1, l, 0);
		hudSprite.drawFrame( g, 9, m + 1, l + modY + 3, 0);
		g.setColor(0);
		g.fillRect(m + 3, l + 3, (GameConstants.screenWidth - marginX) - m - 2, modY - 2);
		hudSprite.drawFrame( g, 10, (GameConstants.screenWidth - marginX) - (w2 >> 1) + 1 - arrowImage.getWidth(), l + (modY >> 1) + 3, 0);
		smallFont.drawString( g, "" + (lives - livesLost), (GameConstants.screenWidth - marginX) - (w2 >> 1) + 1 - arrowImage.getWidth(), l + (modY >> 1) + 3, 7);
		g.drawImage(arrowImage, (GameConstants.screenWidth - marginX) - (w2 >> 1) + 1, GameConstants.screenHeight  - marginY - arrowImage.getHeight(), 0);
		int wScr = (GameConstants.screenWidth - marginX) - m - 2;
		int wMeter = (wScr - w2) - arrowImage.getWidth();
		int maxD = wMeter / (hudSprite.getFrameWidth(4));
		// Worked example: with room for 10 icons, lives 3 and livesLost 1, this gives 10*2/3 =
		// 6 icons after integer division. lives starts at 3 and only grows, so it is never
		// zero.
		int ku = (maxD * (lives - livesLost)) / lives;
		for (int i = 0; i < ku; ++i) {
			hudSprite.drawFrame( g, 4, m + 3 + i * (hudSprite.getFrameWidth(4)), l + ((modY - hudSprite.getFrameHeight(4)) >> 1) + 1, 0);
		}
		hudSprite.drawFrame( g, 5, GameConstants.screenWidth >> 1, marginY, 0);
		smallFont.drawString( g, "" + score, GameConstants.screenWidth >> 1, marginY + (hudSprite.getFrameHeight(5) >> 1), 7);
	}

	/**
	 * Places the 8 by 30 force bar 30 pixels to one side of the player. When facingRight it goes on
	 * the left, unless that would cross gridLeft. Otherwise it goes on the right, unless that
	 * would pass the right edge.
	 */
	private static void updateForceBarX() {
		if (!facingRight || sceneX-30-8 <= gridLeft) {
			if (facingRight) {
				forceBarX = sceneX + 30;
				return;
			} else {
				if (!facingRight && sceneX + 30 < GameConstants.screenWidth - gridLeft) {
					forceBarX = sceneX + 30;
					return;
				}
			}
		}
		forceBarX = sceneX - 30 - 8;
	}

	private static void updateForceBarY() {
		// Bar 30 pixels tall, ending 6 pixels above the HUD.
		forceBarY = GameConstants.screenHeight  - 6 - GameConstants.hudHeight - 30;
	}

	/**
	 * 0 and any other unlisted value draw nothing. Positive values select the bubble palette value
	 * minus 1.
	 */
	private static void drawBubble(int bubble, int x, int y, Graphics sc) {
		if (bubble > 0) {
			
			bubbleSprite.setPalette( bubble - 1);
			  bubbleSprite.updateAndDrawSequence( sc, 1, x, y, 0, false);
			return;
		}
		if (bubble == -1) {
			powerSprite.updateAndDrawSequence( sc,3, x, y, 0, false);
			return;
		}
		if (bubble == -2) {
			powerSprite.updateAndDrawSequence( sc,2, x, y, 0, false);
			return;
		}
		if (bubble == -3) {
			powerSprite.updateAndDrawSequence( sc,9, x, y, 0, false);
			return;
		}
		if (bubble == -4) {
			powerSprite.updateAndDrawSequence( sc,10, x, y, 0, false);
			return;
		}
		if (bubble == -5) {
			powerSprite.updateAndDrawSequence( sc,7, x, y, 0, false);
			return;
		}
	}

	/**
	 * Resets counters and hints, derives the grid layout from the screen and sprite sizes, picks
	 * power-up cells, fills the grid and lays out the interlude balloons. It needs the sprites
	 * from loadAssets, so it cannot run before step 8.
	 */
	private static void resetLevel() {

		livesLost=0;
		lives=3;
		score=0;
		textLines=null;
		textScroll=0;
		if (helpSeen==null) {
			helpSeen=new boolean[9];
			tutorialDone=new boolean[9];
		}
		for (int i = 0; i < 9; ++i) {
			helpSeen[i] = false;
			tutorialDone[i] = true;
		}
		leftLimit = movementSprite.getSequenceX(10, movementSprite.getSequenceLength(10) - 1);
		rightLimit = movementSprite.getSequenceX(11, movementSprite.getSequenceLength(11) - 1) + bubbleSprite.getFrameWidth(0);
		// Columns fill the inner width and gridLeft centres the leftover. For example, width 240,
		// marginX 5 and bubble 16 give 230/16, which is 14 columns; the remainder is 6, so
		// gridLeft is 8.
		columnCount = (GameConstants.screenWidth - (marginX<<1)) / bubbleSprite.getFrameWidth(0);
		gridLeft = marginX + ((GameConstants.screenWidth - (marginX<<1)) % bubbleSprite.getFrameWidth(0) >> 1);
		// The grid uses the top half of the space above the HUD frame. For example, height 320,
		// marginY 5 and frame 20 give 147, and 147/16 is 9 rows.
		rowCount = (GameConstants.screenHeight  - marginY - hudSprite.getFrameHeight(10)) >> 1;
		rowCount /= bubbleSprite.getFrameHeight(0);
		gridTop = marginY + hudSprite.getFrameHeight(5);
		dangerLineY = (rowCount - 1) * bubbleSprite.getFrameHeight(0) + gridTop;
		grid = new int[rowCount][columnCount];
		// All three spawn counts are halved together until their total fits below the number of
		// cells in the filled rows (all but the last three).
		while ((GameConstants.heartSpawnCount + GameConstants.skullSpawnCount + GameConstants.starSpawnCount) >= (columnCount * (rowCount - 3))) {
			GameConstants.heartSpawnCount >>= 1;
			GameConstants.skullSpawnCount >>= 1;
			GameConstants.starSpawnCount >>= 1;
		}
		starSpawnCells = new int[GameConstants.starSpawnCount];
		heartSpawnCells = new int[GameConstants.heartSpawnCount];
		skullSpawnCells = new int[GameConstants.skullSpawnCount];
		int sc=0;
		int max = (rowCount-3) * columnCount;
		int n;
		for (int i = 0; i < GameConstants.starSpawnCount; ++i) {
			starSpawnCells[i]=-1;
		}
		// Random distinct cells are drawn until each list is full. Hearts avoid stars, and skulls
		// avoid both.
		while (sc < GameConstants.starSpawnCount) {
			n = GameUtil.randomInRange( 0, max);
			if (GameUtil.indexOfValue(starSpawnCells, n) == -1) {
				starSpawnCells[sc++]=n;
			}
		}
		sc=0;
		for (int i2 = 0; i2 < GameConstants.heartSpawnCount; ++i2) {
			heartSpawnCells[i2]=-1;
		}
		while (sc < GameConstants.heartSpawnCount) {
			n = GameUtil.randomInRange( 0, max);
			if (GameUtil.indexOfValue(starSpawnCells, n) == -1 && GameUtil.indexOfValue(heartSpawnCells, n) == -1) {
				heartSpawnCells[sc++]=n;
			}
		}
		sc=0;
		for (int i3 = 0; i3 < GameConstants.skullSpawnCount; ++i3) {
			skullSpawnCells[i3]=-1;
		}
		while (sc < GameConstants.skullSpawnCount) {
			n = GameUtil.randomInRange( 0, max);
			if (GameUtil.indexOfValue(heartSpawnCells, n) == -1 && GameUtil.indexOfValue(starSpawnCells, n) == -1 && GameUtil.indexOfValue(skullSpawnCells, n) == -1) {
				skullSpawnCells[sc++]=n;
			}
		}
		if (customLevels) {
			int cgrid[][]=LevelData.buildGrid( currentLevel, columnCount, rowCount-3);
			for (int i = 0; i < grid.length; ++i) {
				for (int t = 0; t < grid[i].length; ++t) {
					if (i<cgrid.length) {
						grid[i][t] = cgrid[i][t];
					} else {
						grid[i][t] = 0;
					}
				}
			}
		} else {
			for (int i = 0; i < grid.length; ++i) {
				for (int t = 0; t < grid[i].length; ++t) {
					// The last three rows start empty, leaving room between the bubbles and the
					// danger line.
					if (grid.length - i <= 3) {
						grid[i][t] = 0;
					} else {
						grid[i][t] = GameUtil.randomInRange( 1, 5);
					}
				}
			}
		}
		// Balloon positions sweep from the top left in random steps of 40 to 70 pixels until they
		// pass the bottom right by 70. Each level lays them out anew.
		introBalloons.removeAllElements();
		do {
			if (balloonX < GameConstants.screenWidth + 70) {
				balloonX +=  GameUtil.randomInRange( 40, 70);
			} else if (balloonY < GameConstants.screenHeight  + 70) {
				balloonX = -70;
				balloonY +=  GameUtil.randomInRange( 40, 70);
			}
			BubbleCell b = new BubbleCell();
			b.x = balloonX;
			b.y = balloonY;
			b.tile =  GameUtil.randomInRange( 1, 7) - 1;
			introBalloons.addElement(b);
		} while (balloonY < GameConstants.screenHeight  + 70 || balloonX < GameConstants.screenWidth + 70);
		// Shuffles by moving a random balloon to a random position, once per balloon, so the
		// interlude draws them in scattered order.
		for (int i8 = 0; i8 < introBalloons.size(); ++i8) {
			int fr =  GameUtil.randomInRange( 0, introBalloons.size() - 1);
			int to =  GameUtil.randomInRange( 0, introBalloons.size() - 1);
			BubbleCell b1 = (BubbleCell) introBalloons.elementAt(fr);
			introBalloons.removeElementAt(fr);
			introBalloons.insertElementAt(b1, to);
		}
		balloonX = -70;
		balloonY = -70;
		maxChain=0;
		skullCount=0;
		heartCount=0;
		starCount=0;
		fallenCount=0;
		poppedCount=0;
		hitCount=0;
		flyingBubbles.removeAllElements();
		landingBubbles.removeAllElements();
		bouncingBubbles.removeAllElements();
		landingFrames.removeAllElements();
		bouncingFrames.removeAllElements();
		chainCells .removeAllElements();
		effectType=0;
		hitStartTime=0;
		hitActive=false;
		hitFrame=0;

	}

	/**
	 * Level load step 0 stops sound and loads a random background. Step 1 resets the level and
	 * derives the speeds, the HUD height and the player's start. Steps -1 and 2 do nothing.
	 */
	private void initStage(int type) {
		switch (type) {
		case 0 : 
			SoundPlayer.stopIfPlaying();
			backgroundIndex = GameUtil.randomInRange( 1, 5);
			try {
				backgroundImage = Image.createImage( "/bg" + backgroundIndex + ".png");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		case 1 :
			levelPassed=false;
			PlatformKeys.reset();
			livesLost = 0;
			resetLevel();
			// A run targets a full bubble width and a walk half of one.
			GameConstants.runSpeed = bubbleSprite.getFrameWidth(0);
			GameConstants.moveSpeed = bubbleSprite.getFrameWidth(0) >> 1;
			// screenHeight - hudHeight is the bottom edge of the playfield.
			GameConstants.hudHeight = Math.max(hudSprite.getFrameHeight(10) , bubbleSprite.getFrameHeight(0)) + 3 + marginY;
			sceneY = GameConstants.screenHeight  - GameConstants.hudHeight;
			GameConstants.launchHeight = playerHeight() - 6;
			aimBubble = new Mover();
			// The player starts centred under the grid.
			sceneX = targetX = gridLeft + ((columnCount * bubbleSprite.getFrameWidth(0)) >> 1);
			currentBubble = GameUtil.randomBalloonColor();
			nextBubble = GameUtil.randomBalloonColor();
			followingBubble = GameUtil.randomBalloonColor();
			movementMode = 12;
			score=150;
			movementMode = 12;
			movementTarget = 12;
			movementSprite.setPalette(0);
			hitActive=false;
			hitFrame =0;
			hitStartTime =0;
			screenGraphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
			
			break;
		}
	}

	/**
	 * One asset per step, so the loading bar advances between calls. Later steps use sizes from
	 * earlier ones: step 8 calls resetLevel, which needs the sprites from steps 1 to 3 and the
	 * margins from step 0.
	 */
	private static void loadAssets(int step) throws Exception {
		switch (step) {
		case 0 :
			
			splashImage=Image.createImage("/splash.png");
			// The margin centres the splash image, or is 5 when fewer than 10 pixels are spare.
			// For example, a 240 screen with a 220 image gives 10.
			if ((marginX = GameConstants.screenWidth - splashImage.getWidth())<10) {
				marginX=5;
			} else {
				marginX = (GameConstants.screenWidth - splashImage.getWidth()) >> 1;
			}
			if ((marginY = GameConstants.screenHeight - splashImage.getHeight())<10) {
				marginY=5;
			} else {
				marginY = (GameConstants.screenHeight  - splashImage.getHeight()) >> 1;
			}
			break;
		case 1 : 
			hudSprite = new BitmapFont();
			hudSprite.load( BitmapFont.readResource("/hud.GT"), true);
			break;
		case 2 : 
			bubbleSprite = new BitmapFont();
			bubbleSprite.load( BitmapFont.readResource("/bubbles.GT"), true);
			break;
		case 3 : 
			movementSprite = new BitmapFont();
			movementSprite.load( BitmapFont.readResource("/movement.GT"), true);
			break;
		case 4 : 
			// Stored settings are read before the menus that show them are built.
			syncSettings(false);
			generalFont = new BitmapFont();
			generalFont.loadFont( BitmapFont.readResource("/generalfont.GT"), "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.'!?&><", true);
			smallFont =new BitmapFont();
			smallFont.loadFont( BitmapFont.readResource("/font.GT"), "1234567890", true);
			break;
		case 5 :
			congratsSprite = new BitmapFont();
			congratsSprite.load( BitmapFont.readResource("/congbg.GT"), true);
			break;
		case 6 :
			heartSprite = new BitmapFont();
			heartSprite.load( BitmapFont.readResource("/heart.GT"), true);
			break;
		case 7 :
			
			groundBlastSprite = new BitmapFont();
			groundBlastSprite.load( BitmapFont.readResource("/groundblast.GT"), true);
			powerSprite = new BitmapFont();
			powerSprite.load( BitmapFont.readResource("/powers.GT"), true);
			break;
		case 8 :
			try {
				arrowImage = Image.createImage("/arrow.png");
				menuBackground=Image.createImage("/menubg.png");
				resetLevel();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// The sound player runs on its own thread, started once loading ends.
			SoundPlayer snd=new SoundPlayer();
				new Thread(snd).start();
			break;
		}
	}

	/**
	 * Keeps three records, "SND:", "TUT:" and "LEV:", each ending in a digit. Saving overwrites
	 * the first three records found or adds them when the store is empty. Loading reads only the
	 * last character, so level 10 saved as "LEV:10" comes back as 0, which the code treats as 10.
	 * Any exception is swallowed.
	 */
	public static void syncSettings(boolean save_) {
		try {
				RecordStore rs=RecordStore.openRecordStore("rms",true);
		        RecordEnumeration re=rs.enumerateRecords(null,null,false);
		        int recLen;
		        String temp;
		    	int k;
		    	if (save_) {
		    		String rS="SND:";
		    		if (soundOn) {
		    			rS=rS+"1";
		    		} else {
		    			rS=rS+"0";
		    		}
		    		String tS="TUT:";
		    		if (tutorialOn) {
		    			tS=tS+"1";
		    		} else {
		    			tS=tS+"0";
		    		}
		    		String lS="LEV:"+unlockedLevel;
		    		if (re.hasNextElement()) {
		    			recLen=re.nextRecordId();
		    			rs.setRecord(recLen, rS.getBytes(), 0, rS.getBytes().length);
		    			recLen=re.nextRecordId();
		    			rs.setRecord(recLen, tS.getBytes(), 0, tS.getBytes().length);
		    			recLen=re.nextRecordId();
		    			rs.setRecord(recLen, lS.getBytes(), 0, lS.getBytes().length);
		    		} else {
		    			rs.addRecord(rS.getBytes(), 0, rS.getBytes().length);
		    			rs.addRecord(tS.getBytes(), 0, tS.getBytes().length);
		    			rs.addRecord(lS.getBytes(), 0, lS.getBytes().length);
		    		}
		    	} else {
		    		if (re.hasNextElement()) {
		    			for (int i=0;i<3;++i) {
			    			recLen=re.nextRecordId();
			    			temp=new String(rs.getRecord(recLen));
			    			k=temp.charAt(temp.length()-1)-'0';
			    			if (temp.indexOf("SND")!=-1) {
			    				if (k==0) {
			    					soundOn=false;
			    				} else {
			    					soundOn=true;
			    				}
			    			}
			    			if (temp.indexOf("LEV")!=-1) {
			    				if (k==0) { // unlocked all!
			    					unlockedLevel=10;
			    					currentLevel=10;
			    				}  else {
			    				unlockedLevel=k;
			    				currentLevel=k;
			    				}
			    			}
			    			if (temp.indexOf("TUT")!=-1) {
			    				if (k==0) {
			    					tutorialOn=false;
			    				} else {
			    					tutorialOn=true;
			    				}
			    			}
		    			}
		    		}
		    	}
				rs.closeRecordStore();
				re.destroy();
		} catch(Exception ex) {
		}
	}

	/**
	 * Frame loop: paints at most once per 60 ms and waits for each paint to finish, so drawing and
	 * state changes never overlap. It otherwise yields.
	 */
	public final void run() {
		while (true) {
			if (lastFrameTime + 60 <= System.currentTimeMillis()) {
				repaint();
				serviceRepaints();
				lastFrameTime = System.currentTimeMillis();
				} else {
				Thread.yield();
				}
			}
	}
	
	/**
	 * Hiding the canvas during play opens the pause menu and stops any sound.
	 */
	protected final void hideNotify() {
		super.hideNotify();
		if (state>=4 && state <=7) {
			pausedState=state;
			setState(9);
		}
		SoundPlayer.stopIfPlaying();
	}
	
	/**
	 * When shown again, the pause menu reopens only if the current state equals the saved paused
	 * state.
	 */
	protected final void showNotify() {
		super.showNotify();
		if (pausedState==state) {
			setState(9);
		}
	}

}
