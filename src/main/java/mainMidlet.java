import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class mainMidlet extends MIDlet {
	public static mainMidlet instance;
	private static BubbleCanvas canvas;
	
	protected void startApp() {
		new VservAgent(this).showAtStart();
		new VSERV_BCI_CLASS_000(this).showAtStart();
	}
	
	public void pauseApp() {}
	
	public void destroyApp(boolean arg0) {
		BubbleCanvas.syncSettings(true);
		new VservAgent(this).showAtEnd();
		new VSERV_BCI_CLASS_000(this).showAtEnd();
	}

	public void VSERV_BCI_orgApp_Start_000() {
		new VservAgent(this).showAtStart();
	}
	
	/** Sets up the game canvas and starts it. **/
	public void VSERV_BCI_orgApp_Start_001() {
		// instance is assigned before the canvas is created, shown and its thread started.
		instance = this;
		
		//create the canvas
		canvas = new BubbleCanvas();
		
		//show the canvas
		Display.getDisplay(this).setCurrent(canvas);
		
		//run the canvas as a thread
		new Thread(canvas).start();
	}
}
