package syrevo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

/**
 * Base class for checking words against a lexicon.
 */
public abstract class WordChecker {

	/**
	 * StringMap of known words
	 * 
	 */
	private HashMap knownWords;

	/**
	 * word table
	 */
	protected WordBuffer wordTable;

	/**
	 * capacity of the word table
	 */
	protected int capacity;

	/**
	 * if true, allows lenient word checking
	 */
	private boolean lenient;

	/**
	 * is dictionary loaded and ready
	 */
	boolean ready;

	/**
	 * is word checker enabled or not
	 */
	protected boolean enabled = true;

	/**
	 * verbose information from word checker
	 */
	boolean verbose;

	/**
	 * word list
	 */
	protected Vector wordList;

	/**
	 * Language
	 */
	String language;

	/**
	 * Country
	 */
	String country;

	/**
	 * Variant
	 */
	String variant;

	/**
	 * Default language
	 */
	public static String defaultLanguage = Locale.getDefault().getLanguage();

	/**
	 * Default country
	 */
	public static String defaultCountry = Locale.getDefault().getCountry();

	/**
	 * Default variant
	 */
	public static String defaultVariant = "";

	/**
	 * Base initializer for moving around code
	 */
	protected final void init() {
		// Must run before any check; the checker stays not ready until a subclass calls setReady.
		knownWords = new HashMap();
		// initial word table capacity
		capacity = 10;
		wordTable = new WordBuffer(capacity);
		wordList = new Vector();
		ready = false;
	}

	/**
	 * Sets whether word checker is ready
	 * 
	 * @param choice
	 *            true for if word checker is ready
	 */
	protected final void setReady(boolean choice) {
		ready = choice;
	}

	/**
	 * Checks whether word checker is ready for use
	 * 
	 * @return true if word checker is ready.
	 */
	public final boolean isReady() {
		return ready;
	}

	/**
	 * Sets verbosity of word checker
	 * 
	 * @param choice
	 *            true if is verbose
	 */
	public final void setVerbose(boolean choice) {
		verbose = choice;
	}

	/**
	 * Specifies whether word checker should be lenient
	 * 
	 * @param choice
	 *            true if word checker should be lenient
	 */
	public final void setLenient(boolean choice) {
		lenient = choice;
	}

	/**
	 * Adds word to cache
	 */
	public final void addWord(String word) {
		// Learned words are keyed by language and country only, so checkers differing only in
		// variant share them.
		CacheRegistry.addToCache(language, country, word);
	}

	/**
	 * Checks if the given word exists in cache
	 */
	private boolean hasWord(String word) {
		return CacheRegistry.containsInCache(language, country, word);
	}

	/**
	 * Adds word to ignore list
	 * 
	 * @param word
	 *            the word to learn, alternate method for addWord(word);
	 */
	public void learnWord(String word) {
		addWord(word);
	}

	/**
	 * Determines if a given word is OK
	 * 
	 * @param entry
	 *            The word to check
	 * 
	 * @return true if the word is knows
	 */
	public boolean isValidWord(WordEntry entry) {
		// for English, a lone "i" is rejected unless checking is lenient
		if (entry.getWord().equals("i") && !lenient && language != null && language.equals("en")) {
			return false;
		}

		// return here if valid word of just one character
		if (entry.getWord().length() == 1 && (lenient || !entry.getExact())) {
			return true;
		}

		// reject suggested words that are not entirely upper case
		if (entry.getSuggested() && !entry.getWord().equals(entry.getWord().toUpperCase())) {
			return false;
		}

		if (entry.getExact()) {
			// first char must be upper case
			if (!entry.startsUpperCase()) {
				return false;
			} else {
				// known in either form, or one char long acronym
				if (hasWord(entry.lowercaseFirst()) || hasWord(entry.getWord()) || entry.getWord().length() == 1) {
					return true;
				}
			}
		} else {

			// non-exact words may be acronyms
			// anything with only one character is valid
			if (entry.getWord().equals("") || entry.getWord().length() == 1 || hasWord(entry.getWord())) {
				return true;
			} else if (knownWords.containsKey(entry.getWord())) {
				return true;
			}
		}

		return false;
	}

}
