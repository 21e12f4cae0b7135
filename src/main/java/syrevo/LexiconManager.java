/*
 * Finds lexicon files in a directory and records each one that loads. It keeps them in a map under
 * two name forms and in an ordered list, and also loads a block list of words with optional
 * replacements. initialize sets the directory and runs loadLexicons, which reads file names from
 * lexicon.lst if that file exists or else scans the directory for lex_*.jdx files. If nothing
 * loads, installBackup probes four system directories for lex_enUS.jdx and then tries copying a
 * classpath copy into them in the same order. openDictionary builds a new dictionary on each call
 * and rereads the block list. The directory is used as a raw prefix, so it must end with a
 * separator.
 */
package syrevo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Manages the available lexicons and the block list.
 */
public final class LexiconManager {

	/**
	 * HashMap of languageInfos index by filename
	 * 
	 */
	private HashMap<String, LanguageInfo> lexicons;

	/**
	 * Directory where lexicons are located
	 */
	private String directory;

	/**
	 * list of languageInfos
	 */
	private Vector<LanguageInfo> lexiconList;

	/**
	 * reference to LexiconManager singleton
	 */
	private static LexiconManager instance;

	/**
	 * block list
	 */
	private HashMap<String, String> blocks;

	/**
	 * Bytes of lex_enUS.jdx read from the classpath by installBackup; it is shared by all
	 * instances, stays null until read, and is reset to null after a successful write, so a later
	 * backup run reads the resource again.
	 */
	private static byte[] embeddedLexicon = null;

	// --------------------------------------------------------------------------
	// static final variables
	// --------------------------------------------------------------------------

	private static final String separator = System.getProperty("file.separator");

	/**
	 * Constructor
	 */
	private LexiconManager() {
		lexicons = new HashMap();
		lexiconList = new Vector();
		// Starting with an empty map means getBlockList returns an empty map, not null, before any
		// block list is read.
		blocks = new HashMap();
	}

	/**
	 * Singleton of LexiconManager
	 */
	public static synchronized LexiconManager getInstance() {

		// Created lazily; the synchronized method keeps concurrent first calls from building two
		// instances.
		if (instance == null) {
			instance = new LexiconManager();
		}
		return instance;

	}

	/**
	 * Returns WordChecker by given lexicon
	 * 
	 * @param lex
	 *            Lexicon to check
	 * 
	 * @return Dictionary if lexicon valid and jdx file exists, null otherwise.
	 */
	public final SyreVoDictionaryLocal openDictionary(String lex) {

		SyreVoDictionaryLocal dict = null;

		// The name must match a key stored by loadLexicons, either info.toString() or the compact
		// form such as "enUS" for lex_enUS.jdx; an unknown name returns null without touching the
		// block list.
		if (lexicons.containsKey(lex)) {
			LanguageInfo info = lexicons.get(lex);
			dict = new SyreVoDictionaryLocal(directory, info);
			dict.load();

			if (dict.ready) {

				try {
					// The block list is reread on every successful open; a read error is ignored,
					// keeping whatever entries were read before it.
					loadBlockList();
				} catch (IOException e) {
				}

				dict.setVerbose(false);
				dict.setLenient(false);
			} else {

				System.out.println("Unable to open dictionary: " + lex + " Please verify read/write permisson on .jdx file and/or please verify license.");

				dict = null;
			}

		}

		return dict;

	}

	/**
	 * Returns the internal list itself, so callers see entries added by later loads.
	 */
	public final Vector<LanguageInfo> getLexiconList() {
		return lexiconList;
	}

	public final String getDirectory() {
		return directory;
	}

	/**
	 * Initializes lexicon manager by loading lexicons information
	 * 
	 * @param dir
	 *            the index/lexicon directory path
	 */
	public final synchronized boolean initialize(String dir) {

		// The map is not cleared here, so calling initialize again adds to the entries already
		// registered.
		directory = dir;
		loadLexicons();

		// CORRECT INSTALLATION NOT FOUND
		if (lexicons.isEmpty()) {
			// An empty map after the first load triggers the fallback search, which may replace
			// directory.
			Diagnostics.append("Directory: " + directory + " IS NOT VALID" + "\n\n");

			Diagnostics.append("CRITICAL - SyreVo is using a backup JDX installation method. Please check" + "\n");
			Diagnostics.append("program arguments and/or web.xml parameters. Also check read/write" + "\n");
			Diagnostics.append("permissions on directory and .jdx files. Failure to fix this error may" + "\n");
			Diagnostics.append("result in problems with the licensing technology used by SyreVo." + "\n\n");

			installBackup();

			// False only when the backup search also registered nothing.
			if (lexicons.isEmpty()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Fills lexicon HashMap
	 */
	private void loadLexicons() {

		try {

			// Plain concatenation: "/data/lex/" gives "/data/lex/lexicon.lst", so the directory
			// needs its trailing separator.
			String fileName = directory + "lexicon.lst";

			// NO LEXICON LISTS
			if (!(new File(fileName).exists())) {
				SyreVoDictionaryLocal dict;
				LanguageInfo info;
				File dir = new File(directory);
				// If directory is not a readable directory, list returns null and the resulting
				// exception is caught below.
				String dlist[] = dir.list();
				for (int z = 0; z < dlist.length; z++) {

					if (dlist[z].startsWith("lex_") && dlist[z].endsWith(".jdx")) {
						// For "lex_enUSmed.jdx" this gives lang "en", country "US" and variant
						// "med"; for "lex_enUS.jdx" the variant is "". A shorter name such as
						// "lex_en.jdx" makes substring throw, which ends the whole load in the
						// catch below.
						String lang = dlist[z].substring(4, 6);
						String country = dlist[z].substring(6, 8);
						String variant = dlist[z].substring(8, dlist[z].lastIndexOf(".jdx"));
						info = new LanguageInfo(lang, country, variant);
						dict = new SyreVoDictionaryLocal(directory, info);
						dict.load();
						// Only dictionaries that load as ready are registered; the dictionary
						// object is discarded and only its LanguageInfo is kept.
						if (dict.isReady()) {
							lexicons.put(info.toString(), info);

							// Second key so lookups also work with the compact code, e.g. "enUS".
							lexicons.put(lang + country + variant, info);

							lexiconList.addElement(info);
						}
					}

				}

			} else {

				SyreVoDictionaryLocal dict;
				LanguageInfo info;
				FileInputStream lexFile = new FileInputStream(new File(fileName));

				String inputLine;
				BufferedReader lexBufReader = new BufferedReader(new InputStreamReader(lexFile));

				while ((inputLine = lexBufReader.readLine()) != null) {

					// A blank line ends reading, and any names after it are ignored.
					if (inputLine == null || inputLine.equals("")) {
						break;
					}

					// Entries must be full, case-sensitive file names such as "lex_enUS.jdx".
					if (inputLine.startsWith("lex_") && inputLine.endsWith(".jdx")) {
						String lang = inputLine.substring(4, 6);
						String country = inputLine.substring(6, 8);
						String variant = inputLine.substring(8, inputLine.lastIndexOf(".jdx"));
						info = new LanguageInfo(lang, country, variant);
						dict = new SyreVoDictionaryLocal(directory, info);
						dict.load();
						if (dict.isReady()) {
							lexicons.put(info.toString(), info);

							lexicons.put(lang + country + variant, info);

							lexiconList.addElement(info);
						}
					} else {
						Diagnostics.append("Invalid lexicon specified (check case & spelling): " + inputLine + "\n");
					}

				}
				lexBufReader.close();
				lexFile.close();
			}

			// The block list is loaded after the lexicons in both branches.
			loadBlockList();

		} catch (Exception e) {
			// Any exception stops the rest of the load; lexicons registered before it stay.
			Diagnostics.append("Error opening SyreVo dictionary at: " + directory + "\n");
		}

	}

	/**
	 * Fills the HashMap of blocked words i.e. bad words, etc.
	 */
	private void loadBlockList() throws IOException {

		// A fresh map on each load, so words removed from the file disappear on reload.
		blocks = new HashMap();

		String fileName = directory + "block.lst";

		File file = new File(fileName);

		if (file.exists()) {
			FileInputStream blockFile = new FileInputStream(file);

			String inputLine;
			BufferedReader blockBufReader = new BufferedReader(new InputStreamReader(blockFile));

			while ((inputLine = blockBufReader.readLine()) != null) {

				if (inputLine == null || inputLine.equals("")) {
					break;
				}

				// Splits on whitespace: "Darn heck" maps "darn" to "heck", and "Darn" alone maps
				// "darn" to null; extra tokens are ignored and only the key is lowercased.
				StringTokenizer tokens = new StringTokenizer(inputLine);
				String word = null;
				String replaceWith = null;

				if (tokens.hasMoreElements()) {
					word = tokens.nextToken();
				}

				if (tokens.hasMoreElements()) {
					replaceWith = tokens.nextToken();
				}

				// A whitespace-only line yields no token and is skipped, while an exactly empty
				// line stops reading above.
				if (word != null && !word.equals("")) {
					if (replaceWith == null) {
						blocks.put(word.toLowerCase(), null);
					} else {
						blocks.put(word.toLowerCase(), replaceWith);
					}
				}

			}

			blockBufReader.close();
			blockFile.close();
		}

	}

	private void installBackup() {
		// Backup location if everything fails

		// Try default installation in user.dir
		String newDir = System.getProperty("user.dir") + separator;
		String homeDir = System.getProperty("user.home") + separator;
		String backupDir2 = System.getProperty("java.ext.dirs") + separator;
		String backupDir3 = System.getProperty("java.home") + separator;

		// The first directory that holds lex_enUS.jdx becomes the directory and ends the backup,
		// even if loading from it registers nothing.
		File demoLex = new File(newDir + "lex_enUS.jdx");
		if (demoLex.exists()) {
			directory = newDir;
			loadLexicons();
			return;
		}

		// Try default installation in user.home
		demoLex = new File(homeDir + "lex_enUS.jdx");
		if (demoLex.exists()) {
			directory = homeDir;
			loadLexicons();
			return;
		}

		// Try default installation in java.ext.dirs
		demoLex = new File(backupDir2 + "lex_enUS.jdx");
		if (demoLex.exists()) {
			directory = backupDir2;
			loadLexicons();
			return;
		}

		// Try default installation in java.home
		demoLex = new File(backupDir3 + "lex_enUS.jdx");
		if (demoLex.exists()) {
			directory = backupDir3;
			loadLexicons();
			return;
		}

		try {

			// Automatic Installation (may need write permissions)
			if (embeddedLexicon == null) {
				InputStream external_file = null;

				// try war file
				external_file = getClass().getResourceAsStream("/WEB-INF/syrevo/lex_enUS.jdx");
				// try direct jar file
				if (external_file == null) {
					external_file = getClass().getResourceAsStream("/lex_enUS.jdx");
				}
				// lexicon exists so read it into byte buffer
				if (external_file != null) {

					// read file
					BufferedInputStream reader = new BufferedInputStream(external_file);
					// keep running byte stream
					ByteArrayOutputStream bout = new ByteArrayOutputStream();

					int charIn = 0;
					// Copies one byte per read until end of stream; the buffered stream keeps this
					// from hitting the source for each byte.
					while (charIn != -1) {
						if ((charIn = reader.read()) != -1) {
							bout.write(charIn);
						}
					}

					reader.close();
					embeddedLexicon = bout.toByteArray();
					Diagnostics.append("Read internal lex_enUS.jdx: " + embeddedLexicon.length + " bytes.\n");
				} else {
					Diagnostics.append("lex_enUS.jdx was not found in SyreVo .jar files or on CLASSPATH.\n\n");
				}

			}

		} catch (Exception ex) {
			Diagnostics.append(ex.getMessage());
		}

		// An empty resource has zero length, so no write is attempted.
		if (embeddedLexicon != null && embeddedLexicon.length > 0) {
			// Try writing the embedded lexicon to each candidate directory
			if (writeEmbeddedLexicon(newDir)) {
				return;
			}

			if (writeEmbeddedLexicon(homeDir)) {
				return;
			}

			if (writeEmbeddedLexicon(backupDir2)) {
				return;
			}

			if (writeEmbeddedLexicon(backupDir3)) {
				return;
			}

		}

		// Reached when no lexicon was found or written, so the directory holds the last candidate
		// tried.
		Diagnostics.append("ERROR - Backup installation method failed. SyreVo index was not installed!" + "\n");
		Diagnostics.append("If you are using a web server then please check your web.xml file for the" + "\n");
		Diagnostics.append("correct arguments to syrevoLexicons or indexDirectory. If this routine is " + "\n");
		Diagnostics.append("being called from other code please make sure arguments are correct.");
		Diagnostics.append("\n");
		Diagnostics.append("User Dir: " + newDir + "\n");
		Diagnostics.append("User Home: " + homeDir + "\n");
		Diagnostics.append("Java Ext: " + backupDir2 + "\n");
		Diagnostics.append("Java Home: " + backupDir3 + "\n");
	}

	/**
	 * Writes the embedded lexicon into the given directory and reloads the
	 * lexicons from there
	 */
	private boolean writeEmbeddedLexicon(String newDir) {
		// The directory is switched before the write, so a failed attempt still leaves it pointing
		// at this candidate.
		directory = newDir;

		String tryFile = newDir + separator + "lex_enUS.jdx";
		Diagnostics.append("Testing Install To: " + tryFile + "\n");

		try {
			RandomAccessFile index = new RandomAccessFile(tryFile, "rw");
			// Mode "rw" creates the file if it is missing, and the write starts at offset zero.
			index.seek(0);
			index.write(embeddedLexicon);
			index.close();
			// Cleared only after a successful write; true is returned even if the reload then
			// registers nothing.
			embeddedLexicon = null;
			Diagnostics.append("Index Creation SUCCESS" + "\n");
			loadLexicons();
			return true;
		} catch (Exception e) {
			Diagnostics.append("Unable to open or create index file: lex_enUS.jdx, file/directory permissions may be incorrect." + "\n");
			return false;
		}
	}

	/**
	 * Gets block list of words
	 * 
	 * @return blocks HashMap of block words
	 */
	public final HashMap<String, String> getBlockList() {
		// Returns the live map, which each reload replaces wholesale, so a reference held earlier
		// keeps the older entries.
		return blocks;
	}

}
