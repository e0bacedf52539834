/**
 * Contains the pixels of one glyph image stored in
 * parallel arrays, one array for each colour channel.
 */
final class ParallelByteArrays {

	/** alphas An array of alphas byte[] **/
	byte[] alphas;

	/** reds An array of reds byte[] **/
	byte[] reds;

	/** greens An array of greens byte[] **/
	byte[] greens;

	/** blues An array of blues byte[] **/
	byte[] blues;

	/**
	 * Constructs an instance of the ParallelByteArrays.
	 * 
	 * @param font
	 *            not used.
	 * @param elementCount
	 *            the number of elements to be stored in the array of bytes.
	 */
	public ParallelByteArrays(BitmapFont font, int elementCount) {
		// All four arrays share one length, and index i across them describes one pixel.
		alphas = new byte[elementCount];
		reds = new byte[elementCount];
		greens = new byte[elementCount];
		blues = new byte[elementCount];
	}

	/**
	 * The same index is swapped in every array so each pixel's channels stay together. Swapping only
	 * some arrays would mix pixels. Equal indexes leave everything unchanged.
	 */
	public final void swapEntries(int firstIndex, int secondIndex) {
		byte temp = alphas[firstIndex];
		alphas[firstIndex] = alphas[secondIndex];
		alphas[secondIndex] = temp;

		temp = reds[firstIndex];
		reds[firstIndex] = reds[secondIndex];
		reds[secondIndex] = temp;

		temp = greens[firstIndex];
		greens[firstIndex] = greens[secondIndex];
		greens[secondIndex] = temp;

		temp = blues[firstIndex];
		blues[firstIndex] = blues[secondIndex];
		blues[secondIndex] = temp;
	}
}
