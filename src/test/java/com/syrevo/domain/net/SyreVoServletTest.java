/*
 * Starts the servlet the way a container would and checks its answers end to end. Mockito mocks
 * stand in for the config, context, request and response. Each test first resets JVM-wide state
 * through Fixtures and writes the five-word lexicon into a temporary WEB-INF/lexicons folder. It
 * then calls start with init parameters and send for GET or POST requests, and reads the response
 * body as UTF-8 text. start captures System.out only while init runs, so the banner can be
 * checked. tearDown destroys whatever servlet the test last started.
 */
package com.syrevo.domain.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import syrevo.Fixtures;
import syrevo.StatusBar;

/**
 * Drives the servlet as a container does: init with a ServletConfig whose WEB-INF lies in a
 * temporary folder, then doGet and doPost.
 */
public class SyreVoServletTest {

	/**
	 * Every check answer begins with this prefix, even when no word is misspelt.
	 */
	private static final String RESULTS = "<HTML><HEAD><TITLE>SyreVo Results</TITLE></HEAD><BODY>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File lexicon;

	private String lexiconDir;

	private SyreVoServlet servlet;

	@Before
	public void setUp() throws Exception {
		// The manager instance, the shared index cache, the word caches and the diagnostics buffer
		// all live for the whole JVM; without this reset, another test's folder or learned words
		// would carry over.
		Fixtures.reset();
		lexicon = Fixtures.write(new File(tmp.getRoot(), "WEB-INF/lexicons/lex_enUS.jdx"), Fixtures.WORDS);
		// The trailing separator matters because the banner, the status page and the log all print
		// the path with it, and the assertions match on that exact text.
		lexiconDir = lexicon.getParent() + File.separator;
	}

	@After
	public void tearDown() {
		if (servlet != null) {
			servlet.destroy();
		}
	}

	/** Starts a servlet with these init parameters (name, value, ...); returns what it printed. */
	private String start(String... params) throws Exception {
		ServletConfig config = mock(ServletConfig.class);
		ServletContext context = mock(ServletContext.class);
		when(config.getServletContext()).thenReturn(context);
		// Any web path is resolved under the temporary root, so "WEB-INF/..." lookups for lexicons
		// and log files land inside the test folder.
		when(context.getRealPath(anyString())).thenAnswer(i -> new File(tmp.getRoot(), (String) i.getArgument(0)).getPath());
		// Parameters come as name, value pairs. A name that is never stubbed returns null from the
		// mock, the same as an init parameter that was not set.
		for (int i = 0; i < params.length; i += 2) {
			when(config.getInitParameter(params[i])).thenReturn(params[i + 1]);
		}
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is swapped only around init and restored in finally, even if init
		// throws, so later output is not captured.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			servlet = new SyreVoServlet();
			servlet.init(config);
		} finally {
			System.setOut(stdout);
		}
		return printed.toString("UTF-8");
	}

	/** Sends a request with these parameters (name, value, ...); returns the response body. */
	private String send(boolean post, String... params) throws Exception {
		HttpServletRequest request = mock(HttpServletRequest.class);
		for (int i = 0; i < params.length; i += 2) {
			when(request.getParameter(params[i])).thenReturn(params[i + 1]);
		}
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		HttpServletResponse response = mock(HttpServletResponse.class);
		// Every byte the servlet writes goes to body. isReady and setWriteListener are present
		// only because the abstract class requires them.
		when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
			public void write(int b) {
				body.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener listener) {
			}
		});
		if (post) {
			servlet.doPost(request, response);
		} else {
			servlet.doGet(request, response);
		}
		return body.toString("UTF-8");
	}

	/**
	 * text holds groups of four tokens, a word followed by two T/F flags and a number, as in "teh
	 * F F 0".
	 */
	private String check(String text) throws Exception {
		return send(true, "operation", "check", "language", "enUS", "text", text);
	}

	@Test
	public void startPrintsTheBannerWithTheLexiconPath() throws Exception {
		assertTrue(start("webinfLexicons", "lexicons").contains("JDX Path: " + lexiconDir));
	}

	@Test
	public void languagesListsTheLabels() throws Exception {
		start("webinfLexicons", "lexicons");
		assertEquals("English (US)|", send(false, "operation", "languages"));
	}

	@Test
	public void statusPageShowsPathsRequestsAndLanguages() throws Exception {
		start("webinfLexicons", "lexicons");
		String page = send(false, "operation", "status");
		assertTrue(page.contains("   Service Started: "));
		assertTrue(page.contains("Specified JDX Path: " + lexiconDir + "\n"));
		assertTrue(page.contains("   Actual JDX Path: " + lexiconDir + "\n"));
		assertTrue(page.matches("(?s).*Requests Processed: \\d+\n\\*   Total Time\\(ms\\): \\d+\n.*"));
		assertTrue(page.contains("<h4>Supported Languages</h4>English (US)<br>"));
	}

	@Test
	public void checkFlagsMisspellingsWithSuggestions() throws Exception {
		start("webinfLexicons", "lexicons");
		// "teh" scores 1.0 against "the" and 2*2/6≈0.67 against "ten". "wrod" scores 1.0 against
		// "word", 8/9≈0.89 against "world" and 6/8=0.75 against "wood". "The" passes because an
		// exact word also matches with its first letter lowered. When a word is misspelt the body
		// ends in "||" before the closing tags; with none, as the next line shows, it does not.
		assertEquals(RESULTS + "teh|the|ten\nwrod|word|world|wood\n||</BODY></HTML>",
				check("teh F F 0 The T F 0 wrod F F 1 world F F 0"));
		assertEquals(RESULTS + "</BODY></HTML>", check("The T F 0 world F F 0"));
		// no answer without an operation or a known language
		assertEquals("", send(true, "language", "enUS", "text", "teh F F 0"));
		assertEquals("", send(true, "operation", "check", "text", "teh F F 0"));
		assertEquals("", send(true, "operation", "check", "language", "frFR", "text", "teh F F 0"));

		// requests checked at the same time keep their own suggestions
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<String>> answers = new ArrayList<>();
		// 2000 checks alternating between two words run on four threads, and each future is
		// compared with the answer for the word it sent. Any suggestions that cross from one
		// request into another fail the test.
		for (int i = 0; i < 2000; i++) {
			String word = i % 2 == 0 ? "teh" : "wrod";
			answers.add(pool.submit(() -> check(word + " F F 0")));
		}
		for (int i = 0; i < 2000; i++) {
			String suggestions = i % 2 == 0 ? "teh|the|ten" : "wrod|word|world|wood";
			assertEquals(RESULTS + suggestions + "\n||</BODY></HTML>", answers.get(i).get());
		}
		pool.shutdown();
	}

	@Test
	public void learnedWordsPassAndStayAfterARestart() throws Exception {
		String[] params = { "webinfLexicons", "lexicons" };
		start(params);
		// "syrevo" has no suggestions because its best candidate, "word", shares only o and r:
		// 2*2/(6+4)=0.4, which is not above the 0.5 cut-off.
		assertEquals(RESULTS + "syrevo\n||</BODY></HTML>", check("syrevo F F 0"));
		send(true, "operation", "learn", "language", "enUS", "text", "syrevo");
		assertEquals(RESULTS + "</BODY></HTML>", check("syrevo F F 0"));
		// The fixture file already ends in a line break, so the learned word is appended without
		// an extra one.
		assertTrue(Fixtures.read(lexicon).endsWith("\nsyrevo\n"));

		// After destroy and a full reset, the second start must rebuild the index from the file,
		// which proves the word was persisted rather than held in memory.
		servlet.destroy();
		Fixtures.reset();
		start(params);
		assertEquals(RESULTS + "</BODY></HTML>", check("syrevo F F 0"));
	}

	@Test
	public void logRecordsStartLexiconsLearnedWordsAndShutdown() throws Exception {
		start("webinfLexicons", "lexicons", "logFileName", "syrevo.log");
		send(true, "operation", "learn", "language", "enUS", "text", "syrevo");
		servlet.destroy();
		// The pattern matches eight digits, a space, hh:mm:ss and a space, which begin every log
		// line.
		String stamp = "\\d{8} \\d\\d:\\d\\d:\\d\\d ";
		String[] lines = Fixtures.read(new File(tmp.getRoot(), "WEB-INF/syrevo.log")).split("\n");
		// The log must have exactly four lines, for start, lexicon folder, learned word and
		// shutdown, so any extra log line fails here.
		assertEquals(4, lines.length);
		assertTrue(lines[0].matches(stamp + "SyreVoServlet logFileNameChanged: syrevo.log"));
		assertTrue(lines[1].matches(stamp + "SyreVoServlet indexDirectory changed: .*"));
		assertTrue(lines[1].endsWith(lexiconDir));
		assertTrue(lines[2].matches(stamp + "Learned Word: syrevo"));
		assertTrue(lines[3].matches(stamp + "Shutting down SyreVoServlet."));
	}

	@Test
	public void propertiesFileConfiguresTheService() throws Exception {
		// webinfLexicons names no folder, so indexDirectory is used
		File properties = Fixtures.write(tmp.newFile("syrevo.properties"), "log=props.log\n"
				+ "indexDirectory=" + lexiconDir.replace("\\", "\\\\") + "\nwebinfLexicons=missing\n");
		// Properties syntax treats a backslash as an escape, which is why the path's backslashes
		// were doubled above.
		start("propertiesFile", properties.getPath());
		assertEquals("English (US)|", send(false, "operation", "languages"));
		assertEquals(RESULTS + "teh|the|ten\n||</BODY></HTML>", check("teh F F 0"));
		servlet.destroy();
		// The log file named by the "log" key is written under WEB-INF, like logFileName.
		assertTrue(Fixtures.read(new File(tmp.getRoot(), "WEB-INF/props.log")).contains(" SyreVoServlet started."));

		// the log key may be left out
		properties = Fixtures.write(tmp.newFile("nolog.properties"), "indexDirectory="
				+ lexiconDir.replace("\\", "\\\\") + "\nwebinfLexicons=missing\n");
		start("propertiesFile", properties.getPath());
		assertEquals("English (US)|", send(false, "operation", "languages"));
	}

	/**
	 * The timeout makes a hang during cache eviction fail instead of blocking the build.
	 */
	@Test(timeout = 20000)
	public void cacheSizeSetsTheWordCachesAndIgnoresNonNumbers() throws Exception {
		try {
			start("webinfLexicons", "lexicons", "cacheSize", "3");
			assertEquals(3, StatusBar.getPageSize());
			// more known words than the caches hold
			assertEquals(RESULTS + "</BODY></HTML>", check("the F F 0 ten F F 0 word F F 0 world F F 0 wood F F 0"));

			// Starting again with a non-number prints an error and leaves the JVM-wide page size
			// at the 3 set above.
			assertTrue(start("webinfLexicons", "lexicons", "cacheSize", "many")
					.contains("ERROR: cacheSize does not parse to a valid integer."));
			assertEquals(3, StatusBar.getPageSize());
		} finally {
			// The page size is static, so it is set back to -1 to keep this test's value out of
			// other tests.
			StatusBar.setPageSize(-1);
		}
	}
}
