/*
 * Turns device key events into a bitmask of held keys, and times how long the arrow and select
 * keys have been held. init must run once first: it picks a vendor tag from a system property,
 * vendor classes and key names, then uses that tag to pick the soft key and menu key codes and to
 * allocate the timing slots. press and release pass each event through keyCode, which maps it to
 * one mask bit, then set or clear that bit in the shared keyState and start or clear the matching
 * slot in pressTimes. isPressed and heldTime read that state back.
 */
import javax.microedition.lcdui.Canvas;

/**
 * All state is static, so there is one key state per running program, shared by every caller.
 */
public final class PlatformKeys {
  //key masks (keypad 0-9, * and #, directions, soft keys and select)
  public static final int M_0           = 0x0001;
  public static final int M_1           = 0x0002;
  public static final int M_2           = 0x0004;
  public static final int M_3           = 0x0008;
  public static final int M_4           = 0x0010;
  public static final int M_5           = 0x0020;
  public static final int M_6           = 0x0040;
  public static final int M_7           = 0x0080;
  public static final int M_8           = 0x0100;
  public static final int M_9           = 0x0200;
  public static final int M_UP          = 0x0400;
  public static final int M_DOWN        = 0x0800;
  public static final int M_LEFT        = 0x1000;
  public static final int M_RIGHT       = 0x2000;
  public static final int M_LEFT_SOFTKEY  = 0x8000;
  public static final int M_RIGHT_SOFTKEY = 0x10000;
  public static final int M_SELECT      = 0x20000;//fire or menu key
  public static final int M_STAR        = 0x40000;
  public static final int M_POUND       = 0x80000;
  
  /**
   * Bitwise OR of the masks of all keys currently down; press sets a bit and a release of the same
   * key clears it.
   */
  private static int keyState             = 0;
  /**
   * Mask of the most recent press, or 0 after any release.
   */
  private static int lastKeyMask           = 0;

  
  //phone params
  private static int leftSoftKey;
  private static int rightSoftKey;
  private static int menuKey;
  private static String platform;
  
  
  //Value in milliseconds.
  //to access key press time delta (key down/key up).
  private static long[] pressTimes;
  

  /**
   * Indexes into pressTimes, one per timed key: M_LEFT, M_RIGHT, M_UP, M_DOWN and M_SELECT use
   * slots 0, 1, 2, 3 and 4.
   */
  private static int slotFor4096 = 0;
  private static int slotFor8192 = 1;
  private static int slotFor1024 = 2;
  private static int slotFor2048 = 3;
  private static int slotFor131072 = 4;
  
  
  static {
    //device name table, not kept anywhere
    (new String[1])[0] = "SonyEricssonP1i";
  }
  
  
  /**
  * Should be called once, at MIDlet start.
  */
  protected static void init ( Canvas c ) {
    //phone params
    platform = detectPlatform( c );
    
    // The three detectors read platform, so it must be set before they run; detectPlatform returns
    // a tag on every path, so the equals calls inside them get a non-null string.
    leftSoftKey    = detectLeftSoftKey( c );
    rightSoftKey   = detectRightSoftKey( c );
    menuKey        = detectMenuKey( c );
    
    //
    pressTimes = new long[slotFor131072 + 1];
    // -1 marks a slot as not held, and press only stamps a slot that still holds -1. Until init
    // runs, pressTimes is null, so press, release and heldTime throw.
    for (int i = 0; i < pressTimes.length; i++) {
      pressTimes[i] = -1;
    }

  }
  
  
  /**
   * Clears the held bits without touching pressTimes, so a key held across a reset keeps its start
   * time until its release arrives.
   */
  public static void reset () {
    keyState = 0;
    lastKeyMask = 0;
  }
  
  
  /**
   * True when any bit of mask is held, so a combined mask such as M_LEFT | M_RIGHT asks whether
   * either key is down.
   */
  public static boolean isPressed (int mask) {
    if ((keyState & mask) != 0) return true;
    
    return false;
  }
  

  /**
   * If possible, press a key. Will memorize the time this particular 
   * key is pressed, for access to the hold-time via heldTime().
   */
  public static void press (int nokiaKeycode, int keyAction) {
    lastKeyMask = keyCode(nokiaKeycode, keyAction);
    
    // A key that maps to 0 leaves keyState unchanged, and repeated down events for a held key only
    // set the same bit again.
    keyState |= lastKeyMask;
    
    //If first press event (any previous heldTime is reset when released).
    switch (lastKeyMask) {
      // Only the first down event stamps the time, so auto-repeated presses keep the original
      // start. Keypad and soft keys have no slot and are never timed.
      case M_LEFT:
        if (pressTimes[slotFor4096] == -1) {
          pressTimes[slotFor4096] = System.currentTimeMillis();
        }
        break;
      case M_UP:
        if (pressTimes[slotFor1024] == -1) {
          pressTimes[slotFor1024] = System.currentTimeMillis();
        }
        break;
      case M_RIGHT:
        if (pressTimes[slotFor8192] == -1) {
          pressTimes[slotFor8192] = System.currentTimeMillis();
        }
        break;
      case M_DOWN:
        if (pressTimes[slotFor2048] == -1) {
          pressTimes[slotFor2048] = System.currentTimeMillis();
        }
        break;
      case M_SELECT:
        if (pressTimes[slotFor131072] == -1) {
          pressTimes[slotFor131072] = System.currentTimeMillis();
        }
        break;
    }
    
  }
  
  
  /**
   * Milliseconds the given key has been held, or -1 if not held or not timed.
   */
  public static long heldTime (int mask) {
    // Elapsed time runs from the stamp set by press to now; for example, a left press stamped at
    // 1000 ms and read at 1250 ms gives 250.
    switch (mask) {
      case M_LEFT:
        if (pressTimes[slotFor4096] == -1) return -1;
        return System.currentTimeMillis() - pressTimes[slotFor4096];
      case M_UP:
        if (pressTimes[slotFor1024] == -1) return -1;
        return System.currentTimeMillis() - pressTimes[slotFor1024];
      case M_DOWN:
        if (pressTimes[slotFor2048] == -1) return -1;
        return System.currentTimeMillis() - pressTimes[slotFor2048];
      case M_RIGHT:
        if (pressTimes[slotFor8192] == -1) return -1;
        return System.currentTimeMillis() - pressTimes[slotFor8192];
      case M_SELECT:
        if (pressTimes[slotFor131072] == -1) return -1;
        return System.currentTimeMillis() - pressTimes[slotFor131072];
    }
    // Any other mask, including a combined one, is not timed.
    return -1;
  }
  
  
  protected static void release (int nokiaKeycode, int keyAction) {
    // Cleared on every release, even of a key that was not the most recent press.
    lastKeyMask = 0;
    
    // The release goes through the same mapping as the press, so a key clears the same bit it set.
    int thisCode = keyCode(nokiaKeycode, keyAction);
        
    if ( (keyState & thisCode) != 0) {
      
      keyState &= ~thisCode;
    }
    
    //reset to indicated no status
    switch (thisCode) {
      // Resetting to -1 lets the next press of this key start a fresh timing.
      case M_LEFT:
        pressTimes[slotFor4096] = -1L;
        break;
      case M_UP:
        pressTimes[slotFor1024] = -1L;
        break;
      case M_RIGHT:
        pressTimes[slotFor8192] = -1L;
        break;
      case M_DOWN:
        pressTimes[slotFor2048] = -1L;
        break;
      case M_SELECT:
        pressTimes[slotFor131072] = -1L;
        break;
    }
  }
  
  
  
  /**
   * The detected soft key and menu codes are compared before the game action, so a device that
   * also reports a game action for those keys still gets the soft key or M_SELECT mask. The menu
   * key and FIRE both give M_SELECT and share its timing slot.
   */
  private static int keyCode (int nokiaKeycode, int keyAction) {
    //don't allow soft keys to give numerical value...
    if(nokiaKeycode == leftSoftKey)
      return  M_LEFT_SOFTKEY;
    if(nokiaKeycode == rightSoftKey)
      return  M_RIGHT_SOFTKEY;
    if(nokiaKeycode == menuKey)
      return  M_SELECT;
    
    switch ( keyAction ) {
      case Canvas.FIRE:   return M_SELECT;      
      case Canvas.UP:     return M_UP;
      case Canvas.RIGHT:  return M_RIGHT;      
      case Canvas.LEFT:   return M_LEFT;
      case Canvas.DOWN:   return M_DOWN;
      default://no game action, map the keypad key
        switch ( nokiaKeycode ) {
          case Canvas.KEY_NUM1: return M_1;
          case Canvas.KEY_NUM2: return M_2;          
          case Canvas.KEY_NUM3: return M_3;          
          case Canvas.KEY_NUM4: return M_4;          
          case Canvas.KEY_NUM5: return M_5;          
          case Canvas.KEY_NUM6: return M_6;                    
          case Canvas.KEY_NUM7: return M_7;
          case Canvas.KEY_NUM8: return M_8;
          case Canvas.KEY_NUM9: return M_9;          
          case Canvas.KEY_NUM0: return M_0;          
          case Canvas.KEY_STAR: return M_STAR;          
          case Canvas.KEY_POUND: return M_POUND;          
          default:
            return 0;//as in no keys pressed
        }
    }
  }
  
  
  
  //-----------------------------------------------------------------------------
  //detect and set key codes to use according to 
  //phone specific key mappings
  
  
  /*
   * Determines the menu key code according to detections on 
   * known key names for given platforms.
   */
  private static int detectMenuKey (Canvas c) {
    // Default returned when no branch returns earlier, including for the tag NA and for tags with
    // no branch. A key name that throws or comes back null also ends in the catch and leaves this
    // value.
    int softKey = 8;
    
    try {
      // For these two tags the candidate code is kept only when its key name contains SOFT, in any
      // case; otherwise the default is returned.
      if ( platform.equals("motorola") ) {
        if (c.getKeyName( -23 ).toUpperCase().indexOf("SOFT") >= 0) {
          return -23;
        } else {
          return 8;
        }
      } else if (platform.equals("nokia")) {      
        if (c.getKeyName( -5 ).toUpperCase().indexOf("SOFT") >= 0) {
          return -5;
        } else {
          return 8;
        }
      
      } else if (platform.equals("samsung")) {  
        return 8;
      
      } else if (platform.equals("siemens")) {
        return 8;
        
      
      } else if (platform.equals("SE")) {
        // This tag is given its code without any key name check.
        softKey =   -10;
      } 
      
    } catch (Throwable e) {
      //key name not available, use the default
    }
    
    return softKey;
  }
  

  
  
  private static int detectRightSoftKey (Canvas c) {
    // Fallback kept for every tag and every failed detection; the NA scan and the tags with name
    // checks overwrite it only on a match.
    int softKey = -7; //default
    
    try {
      if ( platform.equals("motorola") ) {        
        
        String str1 = "";
        try {
          str1 = c.getKeyName( 21 );
          str1 = str1.toUpperCase();
        } catch (IllegalArgumentException e) {
          //
        }
        
        String str2 = "";
        try {
          str2 = c.getKeyName( -22 );
          str2 = str2.toUpperCase();
        } catch (IllegalArgumentException e) {
          //
        }
        
        String str3 = "";
        try {
          str3 = c.getKeyName( 22 );
          str3 = str3.toUpperCase();
        } catch (IllegalArgumentException e) {
          //
        }
                
        
        // Names holding a 2 are tried before names holding RIGHT, each over the three codes in the
        // same order, so a key whose name has both wins on the 2 test. A code whose name throws
        // IllegalArgumentException leaves an empty string, which matches nothing.
        if ( (str2.indexOf("SOFT") >= 0) &&
             (str2.indexOf("2") >= 0)       ) { 
          
          softKey = -22;
        } else if ( (str1.indexOf("SOFT") >= 0) &&
                    (str1.indexOf("2") >= 0) ) {
          
          softKey = -22;
        } else if ( (str3.indexOf("SOFT") >= 0) &&
                    (str3.indexOf("2") >= 0) ) {
           
          softKey = 22;
          
          //right softkey detections by name --->
        } else if ( (str2.indexOf("SOFT") >= 0) &&
                    (str2.indexOf("RIGHT") >= 0)     ) {
          
          softKey = -21;
        } else if ( (str1.indexOf("SOFT") >= 0) &&
                    (str1.indexOf("RIGHT") >= 0)     ) {
          
          softKey = 22;
        } else if ( (str3.indexOf("SOFT") >= 0) &&
                    (str3.indexOf("RIGHT") >= 0)     ) {
          
          softKey = -22;
        } 
      } else if ( platform.equals("nokia") ) {
        
        softKey = -7;
        
      } else if ( platform.equals("samsung") ) {
        
        softKey = -7;  
        
      } else if ( platform.equals("siemens") ) {
        
        // This key name call has no local catch, so a missing or null name goes to the outer catch
        // and the fallback stays.
        String str = c.getKeyName( -4 );
        str = str.toUpperCase();
        
        if (str.indexOf("SOFT") >= 0) {
          
          if (str.indexOf("4") >= 0) {
            softKey = -4;
          } else if ( (str.indexOf("RIGHT")) >= 0) {
            softKey = -4;
          }
        }
        
      } else if ( platform.equals("SE") ) {            
      
        softKey = -7;
        
      } else if ( platform.equals("NA") ) { 
      
        //scan key codes for a right soft key name
        for (int i = -125; i <= 125; i++) {
          // Code 0 is skipped by stepping to 1, so the scan covers -125 to -1 and 1 to 125.
          if (i == 0) i++;
          
          // A code that has no key name is passed over, and the scan goes on.
          String str = "";
          try {
            str = c.getKeyName( i );
            // A null name makes toUpperCase throw NullPointerException, which the inner catch does
            // not take; that ends the whole scan in the outer catch with the fallback still set.
            str = str.toUpperCase();
          } catch (IllegalArgumentException e) {
            //
          }
          
          // The first code from -125 upward whose name holds SOFT and any of 2, 4 or RIGHT wins,
          // so a lower code beats a better match higher up.
          if (str.indexOf("SOFT") >= 0) {
            
            if (str.indexOf("2") >= 0) {
              softKey = i;
              break;
            } else if (str.indexOf("4") >= 0) {
              softKey = i;
              break;
            } else if ( (str.indexOf("RIGHT")) >= 0) {
              softKey = i;
              break;
            }
          }    
        }
      }
    
    } catch (Throwable e) {
      //key name not available, use the default
    }
    
    return softKey;
  }
  
  
  private static int detectLeftSoftKey (Canvas c) {
    // Fallback, as in the right key detector; tags with no branch, including the one set by the
    // last class probes, keep it.
    int softKey = -6;//default
    
    try {
      if ( platform.equals("motorola") ) {
        
        String str1 = "";
        try {
          str1 = c.getKeyName( -21 );
          str1 = str1.toUpperCase();
        } catch (IllegalArgumentException e) {
          //
        }
        
        String str2 = "";
        try {
          str2 = c.getKeyName( 21 );
          str2 = str2.toUpperCase();
        } catch (IllegalArgumentException e) {
          //
        }
        
        String str3 = "";
        try {
          str3 = c.getKeyName( -20 );
          str3 = str3.toUpperCase();
        } catch (IllegalArgumentException e) {
          //
        }
                
        // Same order as for the right key: names with a 1 first, then names with LEFT, across the
        // three codes in the same order. Each match here keeps the code its name was read from.
        if ( (str1.indexOf("SOFT") >= 0) &&
             (str1.indexOf("1") >= 0)        ) {
          
          softKey = -21;
        } else if ( (str2.indexOf("SOFT") >= 0) &&
                    (str2.indexOf("1") >= 0) ) {
          
          softKey = 21;
        } else if ( (str3.indexOf("SOFT") >= 0) &&
                    (str3.indexOf("1") >= 0)       ) {
          
          softKey = -20;
          
          //left softkey detections by name --->
        } else if ( (str1.indexOf("SOFT") >= 0) &&
                         (str1.indexOf("LEFT") >= 0)       ) {
          
          softKey = -21;
        } else if ( (str2.indexOf("SOFT") >= 0) &&
                          (str2.indexOf("LEFT") >= 0) ) {
          softKey = 21;
        } else if ( (str3.indexOf("SOFT") >= 0) &&
                    (str3.indexOf("LEFT") >= 0)       ) {
          
          softKey = -20;
        }
      } else if ( platform.equals("nokia") ) {
        
        softKey = -6;
      
      } else if ( platform.equals("samsung") ) {
        
        softKey = -6;
      
      } else if ( platform.equals("siemens") ) {
        
        // As in the right key detector, a failing or null name drops to the outer catch and the
        // fallback stays.
        String str = c.getKeyName( -1 );
        str = str.toUpperCase();
        
        if (str.indexOf("SOFT") >= 0) {
          
          if (str.indexOf("1") >= 0) {
            softKey = -1;
          } else if (str.indexOf("LEFT") >= 0) {
            softKey = -1;
          }
        }
      } else if ( platform.equals("SE") ) {            
      
        softKey = -6;
      
      } else if ( platform.equals("NA") ) {        
        
        //scan key codes for a left soft key name
        for (int i = -125; i <= 125; i++) {
          if (i == 0) i++;
          
          // As in the right-key scan, a code with no key name is passed over and the first match
          // from -125 upward wins.
          String str = "";
          try {
            str = c.getKeyName( i );
            str = str.toUpperCase();
          } catch (IllegalArgumentException e) {
            //
          }
          
          // A name with SOFT but neither 1 nor LEFT is passed over.
          if (str.indexOf("SOFT") >= 0) {
            if (str.indexOf("1") >= 0) {
              softKey = i;
              break;
            } else if (str.indexOf("LEFT") >= 0) {
              softKey = i;
              break;
            } 
          }    
        }
      }
      
      //set default if unknown
      if (softKey == 0) softKey = -6;
      
    } catch (Throwable e) {
      //key name not available, use the default
    }
    
    return softKey;
  }  
  
  
  
  /*
   * Determines the platform according to the platform property,
   * known vendor classes and key names.
   */
  private static String detectPlatform (Canvas c) {
    // Returned when no probe matches; both soft key detectors treat it as the cue to scan key
    // codes by name.
    String thePlatform = "NA";    
    
    try {
      // A missing property gives null, so indexOf throws and the catch moves on to the class
      // probes.
      String ps = System.getProperty("microedition.platform");
      if(ps.indexOf("Nokia")!=-1) return "nokia";
      if(ps.indexOf("SonyEricsson")!=-1) return "SE";
    } catch (Throwable t) {
      //property missing, continue with class detection
    }    
    
    
    
    try {
      // Class.forName succeeds only when the vendor class is on the device; a missing class throws
      // and the next probe runs. The first probe that succeeds decides the tag.
      Class.forName("com.samsung.util.Vibration");
      thePlatform = "samsung";
      return thePlatform;
    } catch (Throwable e) { }
    
    try {
      Class.forName("com.motorola.multimedia.Vibrator");
      thePlatform = "motorola";
      return thePlatform;
    } catch (Throwable e) { }    
    
    try {
      Class.forName("com.motorola.graphics.j3d.Effect3D");
      thePlatform = "motorola";
      return thePlatform;
    } catch (Throwable e) { } 
        
    try {
      Class.forName("com.motorola.multimedia.Lighting");
      thePlatform = "motorola";
      return thePlatform;
    } catch (Throwable e) { }
    
    try {
      Class.forName("com.motorola.multimedia.FunLight");
      thePlatform = "motorola";
      return thePlatform;
    } catch (Throwable e) { }
           
    try {
      // A name without SOFT leaves this block without an exception, so the other two codes are not
      // tried and detection moves on to the remaining class probes.
      String str = c.getKeyName( -21 );
      str = str.toUpperCase();
      
      if (str.indexOf("SOFT") > -1) {
        thePlatform = "motorola";  
        
        return thePlatform; 
      }
    } catch (Throwable e) {
      //only when that key name failed, try the next key code
      try {
        String str = c.getKeyName( 21 );
        str = str.toUpperCase();
        
        if (str.indexOf("SOFT") > -1) {
          thePlatform = "motorola";  
          
          return thePlatform; 
        }
      } catch (Throwable e2) {
        try {
          String str = c.getKeyName( -20 );
          str = str.toUpperCase();
          
          if (str.indexOf("SOFT") > -1) {
            thePlatform = "motorola";  
            
            return thePlatform; 
          }
        } catch (Throwable e3) { }
      }
    }
    
    
    try {
      Class.forName("com.siemens.mp.io.File");
      thePlatform = "siemens";
      return thePlatform;
    } catch (Throwable e) { }
    
     
    // The tag set by these last four probes has no branch in any key detector, so such devices get
    // the fallback codes.
    try {
      Class.forName("mmpp.media.MediaPlayer");
      
      thePlatform = "LG";
      return thePlatform;
    } catch (Throwable e) { }
    
    try {
      Class.forName("mmpp.phone.Phone");
      
      thePlatform = "LG";
      return thePlatform;
    } catch (Throwable e) { }
    
    try {
      Class.forName("mmpp.lang.MathFP");
      
      thePlatform = "LG";
      return thePlatform;
    } catch (Throwable e) { }
    
    try {
      Class.forName("mmpp.media.BackLight");
      
      thePlatform = "LG";
      return thePlatform;
    } catch (Throwable e) { }
    
    return thePlatform;
  }
  
} //class end
