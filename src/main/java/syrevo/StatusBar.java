/*
 * Builds an 80-column boxed banner from static settings and prints it, followed by the lexicon
 * directory and any buffered diagnostics. It also keeps a page size that falls back to a default.
 * Every banner line goes through formatLine, which centers text between border characters.
 * printBanner reads the static fields when it runs, so setTitle and setSubtitle must be called
 * first for those lines to show text.
 */
package syrevo;

/**
 * Formats and prints the startup banner and holds version and page size settings.
 */

public final class StatusBar {
	
    private static final String version;
    private static String subtitle;
    private static String copyright;
    private static int pageSize;
    private static int defaultPageSize;
    private static String title;
    private static String url;
    
    
    static {
    	defaultPageSize = 32768;
    }
    
    static {
    	version = "0811c"; 
    	copyright = "Copyright (c) 2009 Example Software Ltd.";
    	url = "http://www.spellchecker.example/index.html";
    	title = null;
    	subtitle = null;
    	// -1 marks the page size as unset until getPageSize replaces it with the default on first
    	// read.
    	pageSize = -1;
    }
    
    
    /**
     * Returns a string that can be printed as a line in the banner, with the text
     * centered between the border characters.
     */
    private static String formatLine(final String toPrint, final char paddingChar,
    		final char borderChar, final int lineWidth){
    
		// Null text, such as an unset title or subtitle, prints as a blank bordered line.
		final String stringToPrint = (toPrint == null) ? "" : toPrint;
		
		final StringBuffer result = new StringBuffer(80);
		
		result.append(borderChar);
		
		final int length = stringToPrint.length();
		final int mid = length / 2;
		
		int i;
		// Left padding is 39 minus half the text length. "------" gets 36 spaces, ends at 42, then
		// gets 36 more, giving 80 characters with borders. Odd lengths sit one character left of
		// center.
		for (i = 0; i < 39 - mid; i++) {
			result.append(paddingChar);
		}
		
		result.append(stringToPrint);
		
		final int end = i + stringToPrint.length();
		// For text past 78 characters both loops skip, so the line grows beyond 80.
		for (int j = 0; j < 78 - end; j++) {
			result.append(paddingChar);
		}
		
		result.append(borderChar);
		
		return result.toString();
    }
    
    /**
     * Prints the startup banner, then the collected diagnostics, and clears them.
     */
    public static void printBanner(final String firstLine) {
        System.out.println(formatLine("", '-', '+', 78));
        System.out.println(formatLine(firstLine, ' ', '|', 78));
        System.out.println(formatLine(copyright, ' ', '|', 78));
        System.out.println(formatLine(url, ' ', '|', 78));
        System.out.println(formatLine("------", ' ', '|', 78));
        System.out.println(formatLine(title, ' ', '|', 78));
        System.out.println(formatLine(subtitle, ' ', '|', 78));
        System.out.println(formatLine("------", ' ', '|', 78));
        System.out.println(formatLine("Version " + version, ' ', '|', 78));
        System.out.println(formatLine("JDX Path: " + LexiconManager.getInstance().getDirectory(),
        	' ', '|', 78));
        System.out.println(formatLine("", '-', '+', 78));
        // Diagnostics print after the box and are then cleared, so a later banner shows only
        // messages gathered since this one.
        System.out.println(Diagnostics.getBuffer().toString());
    	Diagnostics.clear();
    }
    
    public static final String getCopyright() {
    	return copyright;
    }
 
    public static final String getUrl() {
    	return url;
    }
    
    public static final int getPageSize() {
        // This also catches setPageSize(-1), which restores the default on the next read.
        if (pageSize == -1) {
            pageSize = defaultPageSize;
        }
    	return pageSize;
    }
    
    public static final void setPageSize(final int pageSize) {
        StatusBar.pageSize = pageSize;
    }

    public static final String getTitle() {
    	return title;
    }
    
    final static void setTitle(final String title) {
    	StatusBar.title = title;
    }
    
    final static void setSubtitle(final String subtitle) {
    	StatusBar.subtitle = subtitle;
    }
}
