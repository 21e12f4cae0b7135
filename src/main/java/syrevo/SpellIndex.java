package syrevo;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * The lexicon index of one language, country and variant. Its file, path + "lex_" + language +
 * country + variant + ".jdx", is UTF-8 text with one word a line, so a plain word list is a valid
 * lexicon. Misspellings get the index words nearest to them by letter counts.
 */
final class SpellIndex {

	/**
	 * Candidates scoring at or below this are not suggested.
	 */
	private static final double MIN_SCORE = 0.5;

	private String fileName;

	private LinkedHashSet<String> words = new LinkedHashSet<String>();

	private boolean ready;

	SpellIndex(String path, String language, String country, String variant) {
		fileName = path + "lex_" + language + country + variant + ".jdx";
		try {
			BufferedRandomAccessFile file = new BufferedRandomAccessFile(new File(fileName), "r");
			try {
				String line;
				while ((line = file.readLine()) != null) {
					// readLine gives one char per byte; the bytes are UTF-8.
					line = new String(line.getBytes("ISO-8859-1"), "UTF-8").trim();
					if (line.length() > 0) {
						words.add(line);
					}
				}
			} finally {
				file.close();
			}
			ready = true;
		} catch (IOException e) {
			// not ready: the lexicon is skipped
		}
	}

	final boolean isReady() {
		return ready;
	}

	/**
	 * Returns true when the index holds the word or, for an exact (capitalised) word, the word with
	 * its first letter lowered. Otherwise fills wordTable with the nearest index words, best first,
	 * and returns false.
	 */
	final synchronized boolean lookup(String word, WordBuffer wordTable, boolean exact, boolean verbose)
			throws IOException {
		if (words.contains(word) || (exact && words.contains(new WordEntry(word, 0, exact, false).lowercaseFirst()))) {
			return true;
		}
		LetterCounts wanted = letterCounts(word);
		SortableList ranked = new SortableList();
		for (Iterator<String> i = words.iterator(); i.hasNext();) {
			String candidate = i.next();
			double score = score(wanted, letterCounts(candidate));
			if (score > MIN_SCORE) {
				ranked.add(new ScoredWord(candidate, score));
			}
		}
		String[] suggestions = new String[wordTable.getWords().length];
		Iterator best = ranked.sortedIterator();
		for (int n = 0; n < suggestions.length && best.hasNext(); n++) {
			String suggestion = ((ScoredWord) best.next()).word;
			suggestions[n] = exact ? WordEntry.upperFirst(suggestion) : suggestion;
		}
		wordTable.setWords(suggestions);
		return false;
	}

	/**
	 * Adds the word to the index and appends it as a line to the lexicon file.
	 */
	final synchronized void indexWord(String word) {
		if (!words.add(word)) {
			return;
		}
		try {
			BufferedRandomAccessFile file = new BufferedRandomAccessFile(new File(fileName), "rw");
			try {
				String line = word + "\n";
				long end = file.length();
				file.seek(end > 0 ? end - 1 : 0);
				// a last line without a line break gets one first
				if (end > 0 && file.readByte() != '\n') {
					line = "\n" + line;
				}
				file.write(line.getBytes("UTF-8"));
				file.flush();
			} finally {
				file.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			Diagnostics.logException(e);
		}
	}

	private static LetterCounts letterCounts(String word) {
		LetterCounts letters = new LetterCounts();
		letters.count = word.length();
		String lower = word.toLowerCase();
		for (int i = 0; i < lower.length(); i++) {
			char c = lower.charAt(i);
			if (c >= 'a' && c <= 'z') {
				letters.counts[c - 'a']++;
			}
		}
		return letters;
	}

	/**
	 * Twice the letters two words have in common over the sum of their lengths: 1 for anagrams, 0
	 * for words with no letter in common.
	 */
	private static double score(LetterCounts a, LetterCounts b) {
		int common = 0;
		for (int i = 0; i < a.counts.length; i++) {
			common += Math.min(a.counts[i], b.counts[i]);
		}
		return 2.0 * common / (a.count + b.count);
	}
}
