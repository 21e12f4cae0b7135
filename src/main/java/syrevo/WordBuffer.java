package syrevo;

/**
 * @exclude
 */
public final class WordBuffer {

	/**
	 * array of words
	 */
	private String[] words;

	/**
	 * size of array
	 */
	private int size;

	/**
	 * Constructor with array size
	 * 
	 * @param size
	 *            The size of the array
	 */
	public WordBuffer(int size) {

		// The array starts with every slot null.
		this.size = size;
		words = new String[size];

	}

	/**
	 * Resets word buffer array
	 */
	public final void clear() {
		// Allocates a fresh array of the current size; arrays already handed out by getWords keep
		// their contents.
		words = new String[size];
	}

	/**
	 * Shrinks word array to a single slot and resets it; the argument is not
	 * used
	 * 
	 * @param i
	 *            unused
	 */
	public final void shrink(int i) {
		// Size must be set before clear, which allocates from it.
		size = 1;
		clear();
	}

	public final String[] getWords() {
		return words;
	}

	public final void setWords(String[] newWords) {
		words = newWords;
	}

}
