import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Sound requests only set flags; the thread running this loop does the loading and playing, one
 * sound at a time.
 */
public final class SoundPlayer implements Runnable, PlayerListener {
  private static Player thePlayer;
  

  //Possible mime types, chosen by the sound file's extension.
  private static String[] mimeTypes = {
    "audio/midi",
    "audio/amr",
    "audio/x-wav"
  };
  


  //Different game sounds (amr files),
  //make sure the file name is prefixed with a slash eg. "/sound.amr"
  //these files must be located in the root of the jar file.
  private static String[] soundFiles = {
	  "/splash.amr",//0
	  "/skullhit.amr",//1
    "/powergot.amr",//2
    "/gamewin.amr",//3
    "/gameover.amr",//4
    "/bubbleblast.amr",//5
    "/bombball.amr",//6
  };
  


  //-----------------------------------------------------------------------------
  //  Status vars used by the sound thread.
  //
  private static volatile boolean loadPending;    //loading of a file from jar ordered?
  private static volatile int currentIndex;  //sound index no last loaded
  private static volatile boolean playing;         //is a file played or scheduled to play?
  private static volatile boolean enabled;         //sound enabled?
  //-----------------------------------------------------------------------------

  
  static {
    //startup
	  loadPending = false;
    playing = false;
    enabled = true;
  }
  
  
  public void run () {
    while (true) {
      if (loadPending) { 
        // The flag is cleared before loading, so if the load throws, the request is dropped and is
        // not retried.
        loadPending = false;
        
        //load, if ordered to do so        
        InputStream is = null;
        try {  
          
          //Locate the specified sound file
          String fileName = null;
          if ( (fileName = soundFiles[currentIndex]) != null) {
            //load sound data to stream, and try to create player 
            //for each file pointing to a given sound:
            
        	  int index = 0;//default to midi	 
        	  // Any name containing ".amr" gets the amr type; every other name gets the midi type.
        	  if (fileName.indexOf(".amr") != -1) {
				index = 1;//amr
        	  }
        	  // The leading slash makes the path absolute from the jar root instead of relative to
        	  // the package of String.
        	  is = "".getClass().getResourceAsStream( fileName );        	          	  
        	  thePlayer = Manager.createPlayer( is, mimeTypes[index]);
               
            thePlayer.addPlayerListener(this);
            thePlayer.realize();
            thePlayer.prefetch();
            thePlayer.start();
          }
          
        } catch (Exception e) {
          e.printStackTrace();
          // A sound that fails to load or start gives back its player and its stream.
          try {
            if (thePlayer != null) {
              thePlayer.close();
              thePlayer = null;
            }
            if (is != null) {
              is.close();
            }
          } catch (Exception ce) {
            ce.printStackTrace();
          }
        }
        
      } else {
        // With nothing pending, the loop yields and polls again; it never exits.
        Thread.yield();
      }
      
    }
  }


  /**
   * Requests are dropped, not queued, while a sound plays, waits to load, or sound is disabled. An
   * index outside soundFiles throws inside run's try and is only printed.
   */
  protected static void requestSound (int i) {
    if (playing || loadPending ) return;
    if (!enabled) return;
    
    currentIndex = i;
    loadPending = true; 
  }
  
   
  protected static void enable( ) {
    enabled = true;
    
  }
  
  
  protected static void disable () {
    enabled = false;
    
    stopIfPlaying();
  }  
  
  
  protected static void stopIfPlaying() {
    try {
      if (playing) {
        if ( (thePlayer != null) && (thePlayer.getState() == Player.STARTED) ) { 
          playing = false;
          thePlayer.stop();        
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  
  
  /**
   * STOPPED or END_OF_MEDIA closes the player, which gives back its resources and its stream, and
   * frees it so the next requestSound is accepted; STARTED marks it busy.
   */
  public final void playerUpdate(Player player, String event, Object eventData) {    
    if (event.equals(PlayerListener.STOPPED ) || 
        event.equals(PlayerListener.END_OF_MEDIA) ) {
      playing = false;
      thePlayer = null;
      player.close();
    }
    
    if (event.equals(PlayerListener.STARTED ) ) {
      playing = true;
    }
  }

} //class end
