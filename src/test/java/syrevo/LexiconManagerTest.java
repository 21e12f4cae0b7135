/*
 * Checks how the singleton manager scans a folder, as listed below. It turns lex_ file names into
 * labels and honours a lexicon.lst list, logging invalid entries to Diagnostics. It opens
 * dictionaries by code or label and reads block.lst into a map. When a folder holds no lexicon, it
 * falls back to an embedded one. setUp resets the singleton and writes one English lexicon before
 * each test.
 */
package syrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LexiconManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String dir;

	@Before
	public void setUp() throws Exception {
		Fixtures.reset();
		dir = tmp.newFolder("lexicons").getPath() + File.separator;
		Fixtures.write(new File(dir, "lex_enUS.jdx"), Fixtures.WORDS);
	}

	@Test
	public void initializeScansTheFolderForLexicons() {
		assertTrue(LexiconManager.getInstance().initialize(dir));
		assertEquals(1, LexiconManager.getInstance().getLexiconList().size());
		// The code enUS inside lex_enUS.jdx becomes the label "English (US)".
		assertEquals("English (US)", LexiconManager.getInstance().getLexiconList().get(0).getLabel());
	}

	@Test
	public void lexiconListNamesTheLexiconsAndReportsInvalidLines() throws Exception {
		// The German lexicon is present but not named in lexicon.lst, so only the listed English
		// file is loaded. The unknown english.txt line is reported to Diagnostics.
		Fixtures.write(new File(dir, "lex_deDE.jdx"), "wort\n");
		Fixtures.write(new File(dir, "lexicon.lst"), "lex_enUS.jdx\nenglish.txt\n");
		assertTrue(LexiconManager.getInstance().initialize(dir));
		assertEquals(1, LexiconManager.getInstance().getLexiconList().size());
		assertEquals("English (US)", LexiconManager.getInstance().getLexiconList().get(0).getLabel());
		assertTrue(Diagnostics.getBuffer().toString().contains("Invalid lexicon specified (check case & spelling): english.txt"));
	}

	@Test
	public void openDictionaryByCodeOrLabel() {
		LexiconManager manager = LexiconManager.getInstance();
		manager.initialize(dir);
		assertTrue(manager.openDictionary("enUS").isReady());
		assertTrue(manager.openDictionary("English (US)").isReady());
		// An unknown language gives null rather than an unready dictionary.
		assertNull(manager.openDictionary("frFR"));
	}

	@Test
	public void blockListMapsWordsToReplacements() throws Exception {
		// Each line is a word optionally followed by its replacement. Keys are lowercased, so
		// "Heck" is stored as "heck" with a null value.
		Fixtures.write(new File(dir, "block.lst"), "darn drat\nHeck\n");
		LexiconManager.getInstance().initialize(dir);
		HashMap<String, String> blocks = LexiconManager.getInstance().getBlockList();
		assertEquals(2, blocks.size());
		assertEquals("drat", blocks.get("darn"));
		assertTrue(blocks.containsKey("heck"));
		assertNull(blocks.get("heck"));
	}

	@Test
	public void folderWithoutLexiconsInstallsTheEmbeddedLexicon() throws Exception {
		String userDir = System.getProperty("user.dir");
		String userHome = System.getProperty("user.home");
		File work = tmp.newFolder("work");
		// user.dir and user.home are both redirected so the embedded lexicon is written only
		// inside the temporary folder. Both are restored in finally.
		System.setProperty("user.dir", work.getPath());
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		try {
			assertTrue(LexiconManager.getInstance().initialize(tmp.newFolder("empty").getPath() + File.separator));
			assertEquals(work.getPath() + File.separator, LexiconManager.getInstance().getDirectory());
			assertTrue(Diagnostics.getBuffer().toString().contains("IS NOT VALID"));
			assertTrue(new File(work, "lex_enUS.jdx").exists());
			// "because" is not among the fixture words, so accepting it shows the embedded lexicon
			// is the one in use.
			assertTrue(LexiconManager.getInstance().openDictionary("enUS")
					.spellCheckWith(new WordEntry("because", 0, false, false), new WordBuffer(10)));
		} finally {
			System.setProperty("user.dir", userDir);
			System.setProperty("user.home", userHome);
		}
	}
}
