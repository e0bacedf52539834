/**
 * <p>Shared game values used by the {@link BubbleCanvas} and other classes.</p> 
 **/
public final class GameConstants {
    
    /** 
     * <code>screenWidth</code> holds the canvas width.
     **/    
    public static int screenWidth;
    
    /** 
     * <code>screenHeight</code> holds the canvas height.
     **/    
    public static int screenHeight;
    
    /** 
     * <code>hudHeight</code> holds the height of the HUD strip plus the bottom margin.
     **/    
    public static int hudHeight;
    
    /** 
     * <code>moveSpeed</code> holds the current speed at which the player moves.
     **/    
    public static int moveSpeed = 4;
    
    /** 
     * <code>runSpeed</code> holds the speed at which the player runs while a direction key is held.
     **/    
    public static int runSpeed = 7;
    
    /** 
     * <code>borderColors</code> holds the screen border colors, one for each background.
     **/
    public static final int[] borderColors = {0x333333,0x996633,0x333333,0x333333,0x666666}; 
    
    /** 
     * <code>launchHeight</code> holds how high a weak throw rises above the hand before it falls back.
     **/    
    public static int launchHeight;
    
    /** starSpawnCount The number of grid cells that release a star when popped. **/
    public static int starSpawnCount = 6;

    /** heartSpawnCount The number of grid cells that release a heart when popped. **/
    public static int heartSpawnCount = 6;
        
    /** skullSpawnCount The number of grid cells that release a skull when popped. **/
    public static int skullSpawnCount = 8;
    
    // Modal Message Constants
    /** winMessages messages to be displayed when a level is cleared. **/
    public static final String[] winMessages = {"YOU WIN","LEVEL COMPLETE."};
    
    /** levelMessages messages to be displayed when a level is cleared. **/
    public static final String[] levelMessages = {"YOU WIN","LEVEL COMPLETE.","NEW LEVEL UNLOCKED"};
    
    /** gameOverMessages holds messages to be displayed when a game is over. **/
    public static final String[] gameOverMessages = {"GAME OVER"};
    
    // Menu Text Constants
    /** mainMenuItems menu contents of the main menu. **/
    public static final String[] mainMenuItems = {"QUICK PLAY", "LEVELS", "SETTINGS", "HELP", "ABOUT US", "DISCLAIMER", "EXIT"};
    
    /** optionsMenuItems menu contents of the options menu. **/
    public static String[] optionsMenuItems = {"MAIN MENU","HELP < ON >","SOUND  < ON >"};
    
    /** pauseMenuItems messages to be displayed in the pause overlay menu. **/
    public static final String[] pauseMenuItems = {"RESUME","HELP < ON >","SOUND  < ON >","MAIN MENU","EXIT"};
    
    /** scoreLabels messages to be displayed in the score details panel. **/
    public static final String[] scoreLabels = {"SCORE DETAILS","LEVEL POINT", "BALL. DEST.","BALL. FALL.", "BALL. HIT", "STARS COLL.", "HEART COLL.", "SKULL HITS", "LARG. CHAIN", "TOTAL"};
    
    /** helpTexts displayed line by line in the help section. **/
    public static final String[] helpTexts = {     
        "PRESS LEFT, RIGHT OR 4, 6 TO MOVE CHARACTER IN LEFT OR RIGHT DIRECTION.",
        "BALLS SHOWED AT LEFT BOTTOM ARE THE UPCOMING AND CURRENT BALL WHICH CHARACTER HAS. WE NEED TO THROW THE BALLOON UP TO THE SAME COLOR BALLOON, TO THROW BALLOON UP KEEP PRESSING MIDDLE KEY OR KEY 5 UNTIL FORCE BAR REACHES TO GREEN THEN RELEASE THE PRESSED KEY.",
        "IF YOU SUCCESSFULLY HIT YOUR BALLOON TO THE SAME COLOR BALLOON THEN A CHAIN WILL IDENTIFY BASED ON THE ADJACENT BALLOONS COLOR OF THE COLLIDED BALLOON AND WHOLE CHAIN WILL BLAST.",
        "IF FALLING BALLOON HITS U THEN IT WILL TAKE YOUR LIFE SO MOVE THE CHARACTER TO SAVE IT FROM THE STRIKE OF THE FALLING BALLOON.",
        "YOU GOT A MULTICOLOR BALLOON! YOU CAN HIT MULTI COLOR BALLOON TO ANY BALLOON PLACED UPPER. MULTI COLOR BALLOON WILL CHANGE ITS COLOR SAME AS COLLIDED COLOR BALLOON. REMEMBER THAT MULTICOLOR BALLOON HAS TO BE STRIKE DIRECTLY.",
        "YOU HAVE GOT A BOMB BALLOON! YOU CAN HIT BOMB BALLOON TO ANY BALLOON PLACED UPPER. BOMB BALLOON WILL DESTROY ALL THE ADJACENT BALLOON OF THE COLLIDED BALLOON. REMEMBER THAT BOMB BALLOON HAS TO BE STRIKE DIRECTLY.",
        "COLLECT THE STAR! IT WILL GIVE YOU EXTRA 500 POINTS.",
        "COLLECT THE HEART! IT WILL GIVE YOU EXTRA LIFE.",
        "SAVE YOURSELF FROM SKULL BALLOON, IT WILL TAKE YOUR LIFE WITH THE SAME THE EFFECT OF TWO FALLING BALLOONS COLLISION."};
    
}
