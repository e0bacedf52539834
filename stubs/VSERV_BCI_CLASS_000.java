/**
 * Stand-in for the Vserv ad SDK's start and end hooks, an ad service that is not rebuilt here: it
 * shows no ads and hands control straight back to the MIDlet, starting the game at the start and
 * ending the MIDlet at the end.
 */
public class VSERV_BCI_CLASS_000 {
	private mainMidlet midlet;

	public VSERV_BCI_CLASS_000(mainMidlet midlet) {
		this.midlet = midlet;
	}

	public void showAtStart() {
		midlet.VSERV_BCI_orgApp_Start_001();
	}

	public void showAtEnd() {
		midlet.notifyDestroyed();
	}
}
