package syrevo;

/**
 * A misspelt word and the suggestions found for it.
 */
public final class Suggestion {

	private WordEntry entry;

	private String[] words;

	public Suggestion(WordEntry entry, String[] words) {
		this.entry = entry;
		this.words = words;
	}

	/**
	 * The misspelt word, then each suggestion, joined with '|' and ended by a line break:
	 * "teh|the|ten\n". Empty slots are skipped.
	 */
	public final String format() {
		StringBuffer result = new StringBuffer(entry.getWord());
		for (int i = 0; i < words.length; i++) {
			if (words[i] != null) {
				result.append('|').append(words[i]);
			}
		}
		return result.append('\n').toString();
	}
}
