/*
 * Carries one word with a score and two flags, plus helpers that return copies with the first
 * character's case changed.
 */
package syrevo;

public final class WordEntry{

	private String word;
	private int score;
	private boolean exact;     // capitalised
	private boolean suggested; // all capitals

	public WordEntry(final String word,final int score,final boolean exact,final boolean suggested){
		this.word = word;
		this.score = score;
		this.exact = exact;
		this.suggested = suggested;
	}

	public final boolean getSuggested(){
		return suggested;
	}

	public final String getWord(){
		return word;
	}

	public final boolean startsUpperCase(){
		// An empty word throws StringIndexOutOfBoundsException here and in the helpers below.
		return Character.isUpperCase(word.charAt(0));
	}

	public static final String capitalize(final String word){
		// Only the first character changes: "word" gives "Word", and upperFirst returns the same
		// result.
		return new StringBuffer(String.valueOf(Character.toUpperCase(word.charAt(0)))).append(word.substring(1)).toString();
	}

        public final String lowercaseFirst(){
                // Works on this entry's word; for example, "Word" gives "word".
                return new StringBuffer(String.valueOf(Character.toLowerCase(word.charAt(0)))).append(word.substring(1)).toString();
        }

	public static final String upperFirst(final String word){
		return new StringBuffer(String.valueOf(Character.toUpperCase(word.charAt(0)))).append(word.substring(1)).toString();
	}


	public final boolean getExact(){
		return exact;
	}
	public final int getScore(){
		return score;
	}
}
