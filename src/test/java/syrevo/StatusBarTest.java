/*
 * Prints the banner with stdout captured and checks three things: the title appears, the lexicon
 * path comes before any pending diagnostics, and printing empties the shared Diagnostics buffer.
 */
package syrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StatusBarTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void bannerShowsLexiconPathThenDiagnosticsAndClearsThem() throws Exception {
		Fixtures.reset();
		String dir = tmp.getRoot().getPath() + File.separator;
		Fixtures.write(new File(dir, "lex_enUS.jdx"), Fixtures.WORDS);
		LexiconManager.getInstance().initialize(dir);
		// The diagnostic is added after initialize, so it is in the buffer when the banner prints.
		Diagnostics.append("a diagnostic\n");

		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			StatusBar.printBanner("Banner title");
		} finally {
			System.setOut(stdout);
		}
		String banner = printed.toString("UTF-8");
		assertTrue(banner.contains("Banner title"));
		assertTrue(banner.indexOf("JDX Path: " + dir) < banner.indexOf("a diagnostic"));
		// Requiring an index above 0 also makes the ordering check fail when the path is missing,
		// since indexOf would then give -1.
		assertTrue(banner.indexOf("JDX Path: " + dir) > 0);
		// getBuffer is fetched again here because printing may swap in a new buffer, and an older
		// reference would still hold the old text.
		assertEquals("", Diagnostics.getBuffer().toString());
	}
}
