/**
 * A bubble placed on screen: its tile (colour or palette) and its position.
 */
public final class BubbleCell {
	public int tile;
	public int x;
	public int y;
}
