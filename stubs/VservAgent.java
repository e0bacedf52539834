import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the Vserv ad SDK's agent, an ad service that is not rebuilt here: it shows no
 * ads, and its calls do nothing.
 */
public class VservAgent {
	public VservAgent(MIDlet midlet) {
	}

	public void showAtStart() {
	}

	public void showAtEnd() {
	}
}
