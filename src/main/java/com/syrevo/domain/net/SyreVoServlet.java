/*
 * Serves a spell checker over HTTP. init reads settings either from a properties file or from
 * servlet init parameters, opens an append-mode log under WEB-INF and points the shared lexicon
 * manager at a dictionary directory. POST requests either check a tokenized word list against the
 * dictionary for a language and return suggestions in an HTML page, or add words to that
 * dictionary. GET requests list the available languages or render a status page. Configuration,
 * the log handle and the timing counters are static, so every instance in the JVM shares them, and
 * init must run before any request because doPost and doGet use the manager it configures.
 */
package com.syrevo.domain.net;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import syrevo.BufferedRandomAccessFile;
import syrevo.Diagnostics;
import syrevo.SyreVoDictionaryLocal;
import syrevo.LanguageInfo;
import syrevo.LexiconManager;
import syrevo.StatusBar;
import syrevo.Suggestion;
import syrevo.WordBuffer;
import syrevo.WordEntry;

public class SyreVoServlet extends HttpServlet {
  /**
   * Path of the last properties file loaded; init compares the new parameter against it and skips
   * reloading when the same file is named again.
   */
  private static String propertiesFilePath = null;
  private static LexiconManager dictionaryManager;
  /**
   * Log lines are appended through this handle only while logOpen is true; logMessage clears that
   * flag after a failed write, so later messages are dropped without error.
   */
  private static BufferedRandomAccessFile logWriter;
  private static File logFile;
  private static String logFileName = null;
  private static boolean logOpen = false;
  private static Properties properties;
  /**
   * SimpleDateFormat is not thread-safe, and its only use is inside the synchronized logMessage.
   */
  private SimpleDateFormat timestampFormat = new SimpleDateFormat(
      "yyyyMMdd HH:mm:ss");
  private String serviceTitle = "SyreVo SDK Pro Spell Checker for Java - Servlet";
  private static String indexDirectory = null;
  private static Date startTime;
  /**
   * Kept as doubles so the status page's average is a floating-point division; both are changed
   * only in recordRequest.
   */
  private static double totalTime = 0;
  private static double requestCount = 0;

  public SyreVoServlet() {
    super();
  }

  // -----------------------------------------------------------------
  // Changes the log file, closing any log file that is already open
  // -----------------------------------------------------------------
  private void setLogFileName(String value) throws ServletException {
    // Objects.equals treats two nulls as equal, so passing the current name again, or null twice,
    // does nothing.
    if (!Objects.equals(value, logFileName)) {
      logFileName = value;

      // The old log is closed before the new one is opened, so if opening fails no log stays open.
      if (logOpen) {
        // -- Close the existing log file
        logOpen = false;
        try {
          logWriter.close();
        } catch (IOException io) {
          throw new ServletException("Error trying to change logFileName: "
              + io);
        }
      }
      String fileName = "";
      if (logFileName != null) {
        try {
          String separator = System.getProperty("file.separator");
          fileName = this.getServletContext().getRealPath(
              "WEB-INF" + separator + logFileName);

          logFile = new File(fileName);
          logWriter = new BufferedRandomAccessFile(logFile, "rw");
          // Seeking to the current length makes writes append after the existing content instead
          // of overwriting it from the start.
          logWriter.seek(logWriter.length());
          logOpen = true;
        } catch (IOException io) {
          io.printStackTrace();
          throw new ServletException("Improperly formatted log parameter: "
              + logFileName + "attempting to write to: " + fileName);
        }
      }
      // This reaches the newly opened file; when logFileName is null nothing is opened, logOpen
      // stays false and the message is dropped.
      logMessage("SyreVoServlet logFileNameChanged: " + logFileName);
    }
  }

  // -----------------------------------------------------------------
  // Servlet initialization code
  // -----------------------------------------------------------------
  public void init(ServletConfig config) throws ServletException {
    super.init(config);

    // Reported as "Service Started" on the status page.
    startTime = new Date();
    String param = null;
    String propertiesFile = null;

    // If the propertiesfile is not null then initialize from the properties
    // file
    if (getInitParameter("propertiesFile") != null) {
      try {
        propertiesFile = getInitParameter("propertiesFile");

        // If the properties file has changed then reinitialize the values,
        // otherwise no reinitialization is required.
        if (!propertiesFile.equals(propertiesFilePath)) {
          properties = new Properties();
          propertiesFilePath = propertiesFile;
          try {
            if (propertiesFilePath != null) {
              try (InputStream in = new BufferedInputStream(new FileInputStream(
                  propertiesFilePath))) {
                properties.load(in);
              }
            }
          } catch (Exception e) {
            throw new ServletException("'propertiesFile' not initialized: " + e);
          }
          // The log is set before the index directory so that the "indexDirectory changed" message
          // can be written to it.
          setLogFileName(properties.getProperty("log"));

          param = properties.getProperty("indexDirectory");
          configureIndexDirectory(getServletConfig(),
              param,
              properties.getProperty("webinfLexicons"));

        }
        logMessage("SyreVoServlet started. Instance: " + this);
      } catch (ServletException se) {
        System.out.println("PropertiesFile has not been initialized");
        throw new ServletException("propertiesFile not found.");
      }

    } else {
      // -------------------------------------------
      // Configuration through init parameters
      // -------------------------------------------

      // -- Logging
      param = getInitParameter("logFileName");
      if (param != null) {
        setLogFileName(param);
      }

      // -- Configure dictionary
      param = getInitParameter("webinfLexicons");
      // In this branch webinfLexicons, when present and existing, overrides indexDirectory inside
      // configureIndexDirectory.
      configureIndexDirectory(config, getInitParameter("indexDirectory"), param);

      // cacheSize is read only from init parameters, not from the properties file. A non-integer
      // value is reported on the console and the page size is left unchanged.
      param = getInitParameter("cacheSize");
      if (param != null) {
        try {
          int cacheSize = Integer.parseInt(param);
          StatusBar.setPageSize(cacheSize);
        } catch (NumberFormatException nfe) {
          System.out.println("ERROR: cacheSize does not parse to a valid integer.");
        }
      }
    }

    // Printed on both configuration paths.
    StatusBar.printBanner(serviceTitle);
  }

  /**
   * Chooses the dictionary directory. A WEB-INF subdirectory named by webinfLexicons wins when it
   * exists; otherwise the given directory is used. For example, webinfLexicons "dict" resolves to
   * the real path of WEB-INF/dict plus a trailing separator, and if that exists it replaces
   * directory. The manager is reinitialized only when the chosen path differs from the stored one.
   */
  private void configureIndexDirectory(ServletConfig config, String directory,
      String webinfLexicons) {

    String webinfPath = null;

    // locate the syrevo dictionaries in the servlet context
    if (webinfLexicons != null && !"".equals(webinfLexicons)) {
      String separator = System.getProperty("file.separator");

      webinfLexicons = config.getServletContext().getRealPath(
          "WEB-INF" + separator + webinfLexicons);
      webinfPath = webinfLexicons + separator;

    }
    // prefer the WEB-INF location when it exists
    if (webinfPath != null && !"".equals(webinfPath)) {
      try {
        File temp = new File(webinfPath);
        if (temp.exists())
          directory = webinfPath;
      } catch (Exception e) {

      }
    }

    try {
      // If the index directory exists and has changed then
      // reinitialize the Lexicon Manager
      File temp = new File(directory);
      // A directory that does not exist returns silently and keeps the previous manager setup and
      // indexDirectory.
      if (!temp.exists()) {
        return;
      }
      if (!directory.equals(indexDirectory)) {
        indexDirectory = directory;
        // The manager from getInstance is shared, so reinitializing it here affects every request,
        // not just this instance.
        dictionaryManager = LexiconManager.getInstance();
        dictionaryManager.initialize(indexDirectory);
        logMessage("SyreVoServlet indexDirectory changed: " + indexDirectory);
      }
    } catch (Exception e) {
      e.printStackTrace();
      Diagnostics.append("Error locating SyreVo dictionary files. The location of\n");
      Diagnostics.append("these files is specified in web.xml by the context-param\n");
      Diagnostics.append("parameter syrevoLexicons or webrootLexicons.\n");
    }
  }

  // -----------------------------------------------------------------
  // Spellcheck the word list and build the HTML results page.
  // -----------------------------------------------------------------
  private StringBuffer buildResultsPage(Vector wordList,
      SyreVoDictionaryLocal dictionary) {
    // Holds one Suggestion for each word the dictionary rejects, in the order the words were
    // given.
    Vector suggestionList = new Vector();
    StringBuffer result = new StringBuffer();

    try {
      result.append("<HTML>");
      result.append("<HEAD><TITLE>SyreVo Results</TITLE></HEAD>");
      result.append("<BODY>");

      // -----------------------------------
      // Spellcheck the broken word list
      // -----------------------------------
      for (Iterator i = wordList.iterator(); i.hasNext();) {
        WordEntry entry = (WordEntry) i.next();
        // A fresh buffer for each word keeps one word's suggestions from carrying into the next.
        WordBuffer checker = new WordBuffer(10);
        if (!dictionary.spellCheckWith(entry, checker)) {
          suggestionList.addElement(new Suggestion(entry, checker.getWords()));
        }
      }

      // The "||" marker is appended only when at least one word failed. Two misspelled words, for
      // example, give their two formatted suggestions followed by "||", while an all-correct list
      // gives an HTML page with an empty body.
      if (!suggestionList.isEmpty()) {
        for (Iterator i = suggestionList.iterator(); i.hasNext();) {
          Suggestion suggestion = (Suggestion) i.next();
          result.append(suggestion.format());
        }
        result.append("||");
      }
      result.append("</BODY></HTML>");
    } catch (Exception e) {
      logMessage("Exception occurred: " + e);
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Synchronized on the instance so that lines from concurrent requests are not interleaved. The
   * first IOException turns logging off for the rest of the log's life.
   */
  private synchronized void logMessage(String logItem) {
    if (logOpen) {
      try {
        logWriter.writeBytes(timestampFormat.format(new Date()) + " " + logItem
            + "\n");
      } catch (IOException io) {
        logOpen = false;
        return;
      }
    }
  }

  /**
   * The shutdown message is written before the close so that it reaches the file.
   */
  public void destroy() {
    logMessage("Shutting down SyreVoServlet.");
    if (logOpen) {
      try {
        logWriter.close();
        logOpen = false;
      } catch (IOException e) {
      }
    }
  }

  public String getServletInfo() {
    return "SyreVoServlet Copyright (c) 1996-2009 Example Vendor Inc., All Rights Reserved. http://www.vendor.example/spellchecker.html";
  }

  // -----------------------------------------------------------------
  // Record total time spent, and total requests made
  // -----------------------------------------------------------------
  private static synchronized void recordRequest(long requestStartTime) {
    totalTime += (System.currentTimeMillis() - requestStartTime);
    requestCount++;
  }

  // -----------------------------------------------------------------
  // Spellcheck text or learn words.
  // -----------------------------------------------------------------
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    String mode = req.getParameter("operation");
    String languageAbbreviation = req.getParameter("language");
    String text = req.getParameter("text");
    StringBuffer resultText = new StringBuffer();
    Vector wordList = new Vector();
    boolean capFlag, inCapFlag;
    SyreVoDictionaryLocal dictionary;
    StringTokenizer stk;

    long requestStartTime = System.currentTimeMillis();
    // A missing operation or language, or a language the manager cannot open, leaves resultText
    // empty, and the reply is a 200 with a zero-length body.
    if (mode != null && languageAbbreviation != null) {
      // Attempt to open the correct dictionary
      dictionary = dictionaryManager.openDictionary(languageAbbreviation);
      if (dictionary != null) {
        // The text is split on whitespace only, so a word token cannot contain spaces.
        stk = new StringTokenizer(text);

        // ----------------------------------------------------------------
        // Parse the delimited line
        // ----------------------------------------------------------------
        if (mode.equals("check")) {
          // Each word takes four consecutive tokens: the word, a capital flag, an inner-capital
          // flag and an integer punctuation mark. "Helo T F 0 wrld F F 2" yields two entries,
          // ("Helo", 0, true, false) and ("wrld", 2, false, false).
          while (stk.hasMoreTokens()) {
            String word = stk.nextToken();
            // Only the exact token "T" sets the flag; any other token counts as false.
            if (stk.nextToken().equals("T")) {
              capFlag = true;
            } else {
              capFlag = false;
            }
            if (stk.nextToken().equals("T")) {
              inCapFlag = true;
            } else {
              inCapFlag = false;
            }
            // A token that is not an integer throws NumberFormatException, and that exception
            // propagates out of doPost.
            int punctMark = Integer.parseInt(stk.nextToken());
            wordList.addElement(new WordEntry(word, punctMark, capFlag,
                inCapFlag));
          }
          // ----------------------------------------------------------------
          // Build the HTML results page
          // ----------------------------------------------------------------
          resultText = buildResultsPage(wordList, dictionary);
        } else if (mode.equals("learn")) {
          // In learn mode every token is a word to learn, with no flag tokens. Any other operation
          // value produces an empty reply.
          while (stk.hasMoreTokens()) {
            String word = stk.nextToken();
            dictionary.learnWord(word);
            logMessage("Learned Word: " + word);
          }
        }
      }
    }
    // Counted even when nothing was checked or learned, so empty requests lower the average time.
    recordRequest(requestStartTime);

    // -----------------------------------
    // Dump HTML results to remote browser
    // -----------------------------------
    resp.setContentType("text/html; charset=utf-8");
    String resultString = resultText.toString();
    // The length is the UTF-8 byte count, not the character count. "é" is one character but two
    // bytes, so it adds 2.
    int characterLength = resultString.getBytes("UTF-8").length;
    resp.setContentLength(characterLength);
    resp.setStatus(HttpServletResponse.SC_OK);

    // NOTE: The actual bytes sent are encoded in UTF-8 to support
    // upper-ascii charsets. The characterLength above is the number of
    // bytes after encoding.
    ServletOutputStream os = resp.getOutputStream();
    // The encoding must match the one used to compute Content-Length above, or the declared length
    // would not equal the bytes sent.
    OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
    writer.write(resultString);
    writer.flush();
    writer.close();
  }

  // -----------------------------------------------------------------
  // Return information about this service OR return a list of languages
  // currently available from it.
  // -----------------------------------------------------------------
  public void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    String mode = req.getParameter("operation");
    StringBuffer resultText = new StringBuffer();
    long requestStartTime = System.currentTimeMillis();

    if (mode != null) {
      // -- Request from server for available languages list
      if (mode.equals("languages")) {
        // Labels are joined with a trailing bar, for example "English|French|". An unrecognized
        // operation gives an empty body.
        Vector languages = dictionaryManager.getLexiconList();
        for (Iterator i = languages.iterator(); i.hasNext();) {
          LanguageInfo language = (LanguageInfo) i.next();
          resultText.append(language.getLabel());
          resultText.append("|");
        }
      }
      // -- Request from a browser for status information
      else if (mode.equals("status")) {
        resultText.append("<h2>" + serviceTitle + "</h2>");
        resultText.append(StatusBar.getCopyright() + "<br>");
        resultText.append("<a href=\"" + StatusBar.getUrl() + "\">"
            + StatusBar.getUrl() + "</a>");
        resultText.append("<p>");
        resultText.append("<h4>Service Information</h4>");
        resultText.append("<pre>");
        resultText.append("   Service Started: " + startTime + "\n");
        resultText.append("Specified JDX Path: " + indexDirectory + "\n");
        resultText.append("   Actual JDX Path: "
            + LexiconManager.getInstance().getDirectory() + "\n");
        // The casts drop any fraction and display the running totals as whole numbers.
        resultText.append("Requests Processed: " + (int) requestCount + "\n");
        resultText.append("*   Total Time(ms): " + (int) totalTime + "\n");
        // Skipped before the first request is recorded, since 0.0/0.0 would print NaN.
        if (requestCount > 0) {
          resultText.append("* Average Time(ms): " + (totalTime / requestCount)
              + "\n");
        }
        resultText.append("</pre>");
        resultText.append("<h4>Supported Languages</h4>");
        Vector languages = dictionaryManager.getLexiconList();
        for (Iterator i = languages.iterator(); i.hasNext();) {
          LanguageInfo language = (LanguageInfo) i.next();
          resultText.append(language.getLabel());
          resultText.append("<br>");
        }
        resultText.append("<hr>");
        resultText.append("* Times represent processing time inside of the SyreVo Servlet. They<br>");
        resultText.append("are not intended to measure network performance.");
      }
    }
    // GET requests are counted in the same totals as POST requests.
    recordRequest(requestStartTime);

    // -----------------------------------
    // Dump HTML results to remote browser
    // -----------------------------------
    resp.setContentType("text/html; charset=utf-8");
    String resultString = resultText.toString();
    int characterLength = resultString.getBytes("UTF-8").length;
    resp.setContentLength(characterLength);
    resp.setStatus(HttpServletResponse.SC_OK);

    // NOTE: The actual bytes sent are encoded in UTF-8 to support
    // upper-ascii charsets. The characterLength above is the number of
    // bytes after encoding.
    ServletOutputStream os = resp.getOutputStream();
    OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
    writer.write(resultString);
    writer.flush();
    writer.close();
  }
}
