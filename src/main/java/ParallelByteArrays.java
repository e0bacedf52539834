/**
 * Contains references to the piece properties stored in
 * using paralelle arrays.
 */
final class ParallelByteArrays {

	/** kinds An array of kinds byte[] **/
	byte[] kinds;

	/** xPositions An array of xPositions byte[] **/
	byte[] xPositions;

	/** yPosition An array of yPositions byte[] **/
	byte[] yPositions;

	/** colors An array of colors byte[] **/
	byte[] colors;

	/**
	 * Constructs an instance of the ParallelByteArrays.
	 * 
	 * @param font
	 *            not used.
	 * @param elementCount
	 *            the number of elements to be stored in the array of bytes.
	 */
	public ParallelByteArrays(BitmapFont font, int elementCount) {
		// All four arrays share one length, and index i across them describes one piece.
		kinds = new byte[elementCount];
		xPositions = new byte[elementCount];
		yPositions = new byte[elementCount];
		colors = new byte[elementCount];
	}

	/**
	 * The same index is swapped in every array so each piece's fields stay together. Swapping only
	 * some arrays would mix pieces. Equal indexes leave everything unchanged.
	 */
	public final void swapEntries(int firstIndex, int secondIndex) {
		byte temp = kinds[firstIndex];
		kinds[firstIndex] = kinds[secondIndex];
		kinds[secondIndex] = temp;

		temp = xPositions[firstIndex];
		xPositions[firstIndex] = xPositions[secondIndex];
		xPositions[secondIndex] = temp;

		temp = yPositions[firstIndex];
		yPositions[firstIndex] = yPositions[secondIndex];
		yPositions[secondIndex] = temp;

		temp = colors[firstIndex];
		colors[firstIndex] = colors[secondIndex];
		colors[secondIndex] = temp;
	}
}
