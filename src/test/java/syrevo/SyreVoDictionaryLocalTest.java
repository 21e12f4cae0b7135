/*
 * Opens the enUS dictionary through the manager over a lexicon file without a final line break. It
 * then checks spell checking and ranked suggestions, capitalised suggestions for exact words, and
 * that learned words are accepted and appended to that file.
 */
package syrevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SyreVoDictionaryLocalTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File lexicon;

	private SyreVoDictionaryLocal dictionary;

	@Before
	public void setUp() throws Exception {
		Fixtures.reset();
		// no line break after the last word
		lexicon = Fixtures.write(tmp.newFile("lex_enUS.jdx"), "the\nten\nword\nworld\nwood");
		LexiconManager.getInstance().initialize(tmp.getRoot().getPath() + File.separator);
		dictionary = LexiconManager.getInstance().openDictionary("enUS");
	}

	@Test
	public void spellCheckWithPassesKnownWordsAndRanksSuggestions() {
		assertTrue(dictionary.spellCheckWith(new WordEntry("world", 0, false, false), new WordBuffer(10)));
		// An exact "The" is accepted because the word with its first letter lowered, "the", is in
		// the index.
		assertTrue(dictionary.spellCheckWith(new WordEntry("The", 0, true, false), new WordBuffer(10)));

		WordBuffer suggestions = new WordBuffer(2);
		// A buffer of two slots keeps only the two best: "the" at 1.0 and "ten" at 4/6≈0.67.
		assertFalse(dictionary.spellCheckWith(new WordEntry("teh", 0, false, false), suggestions));
		assertArrayEquals(new String[] { "the", "ten" }, suggestions.getWords());

		suggestions = new WordBuffer(10);
		// Ranking for "wrod": "word" 1.0, then "world" 8/9≈0.89.
		assertFalse(dictionary.spellCheckWith(new WordEntry("wrod", 0, false, false), suggestions));
		assertEquals("word", suggestions.getWords()[0]);
		assertEquals("world", suggestions.getWords()[1]);
	}

	@Test
	public void isValidWordKeepsCapitalisedSuggestions() {
		assertTrue(dictionary.isValidWord(new WordEntry("wood", 0, false, false)));
		assertFalse(dictionary.isValidWord(new WordEntry("Wrod", 0, true, false)));
		// For an exact word each suggestion gets its first letter raised, and the misspelt word is
		// recorded in wordList with its suggestions.
		assertEquals("Wrod|Word|World|Wood\n", ((Suggestion) dictionary.wordList.get(0)).format());
	}

	@Test
	public void learnWordIsAcceptedAndWrittenToTheLexicon() throws Exception {
		assertFalse(dictionary.isValidWord(new WordEntry("syrevo", 0, false, false)));
		dictionary.learnWord("syrevo");
		assertTrue(dictionary.isValidWord(new WordEntry("syrevo", 0, false, false)));
		// The file had no final line break, so one is inserted before "syrevo" is appended.
		assertEquals("the\nten\nword\nworld\nwood\nsyrevo\n", Fixtures.read(lexicon));

		// a fresh index, read from the file, knows it too
		Fixtures.reset();
		LexiconManager.getInstance().initialize(tmp.getRoot().getPath() + File.separator);
		assertTrue(LexiconManager.getInstance().openDictionary("enUS")
				.spellCheckWith(new WordEntry("syrevo", 0, false, false), new WordBuffer(10)));
	}
}
