/*
 * load finds or builds the SpellIndex for this instance's language, country and variant under a
 * lock on a static map, so instances with the same triple share one index; spellChecker is set
 * only there, so load must run before any check. isValidWord asks WordChecker first and then the
 * index, recording found words with addWord and otherwise adding a Suggestion to wordList.
 * spellCheckWith does the same lookup into the caller's buffer without a suggestion. I/O failures
 * count as not found.
 */
package syrevo;

import java.io.IOException;
import java.util.HashMap;

/**
 * Spell checker backed by a locally loaded dictionary index. Loaded indexes
 * are shared per language, country and variant.
 */

public final class SyreVoDictionaryLocal extends WordChecker{

    private SpellIndex spellChecker;
    private String path;
    private static HashMap cache = new HashMap();
    /**
     * "." plus the platform separator, for example "./" on Unix-like systems.
     */
    private static String currentDir = new StringBuffer(".").append(System.getProperty("file.separator")).toString();

    public SyreVoDictionaryLocal() {
        initialize(currentDir,defaultLanguage,defaultCountry,defaultVariant);
    }

    public SyreVoDictionaryLocal(String path,LanguageInfo language) {
        // The dictionary name serves as country and the suffix as variant, in the cache key and in
        // the index.
        initialize(path,language.getLanguageCode(),language.getDictionaryName(),language.getSuffix());
    }

    private void initialize(String path,String language,String country,String variant){
        this.path = path;
        this.language = language;
        this.country = country;
        this.variant = variant;
    }

    public final void load(){
        init();
        synchronized(cache) {
            // The key is plain concatenation, with null parts written as "null": ("en","Std",null)
            // gives "enStdnull".
            spellChecker = (SpellIndex)cache.get("" + language + country + variant);
            if (spellChecker == null) {
                spellChecker = new SpellIndex(path,language,country,variant);
                // An index that is not ready is not cached, so the next load tries to build it
                // again.
                if (!spellChecker.isReady()) {setReady(false);return;}
                cache.put("" + language + country + variant,spellChecker);
            }
        }
        setReady(true);
    }


    public final boolean spellCheckWith(WordEntry wEntry, WordBuffer wordTable){
        if (super.isValidWord(wEntry)) return true;
        try{
	    if (!spellChecker.lookup(wEntry.getWord(),wordTable,wEntry.getExact(),verbose)){
		return false;
	    }
	    addWord(wEntry.getWord());
	    return true;
        }catch (final IOException e){e.printStackTrace();Diagnostics.logException(e);}
        return false;
    }


    public final boolean isValidWord(WordEntry wEntry){

	if (super.isValidWord(wEntry)) return true;
	// A fresh buffer per call keeps words from earlier lookups out of this Suggestion.
	wordTable = new WordBuffer(capacity);
        try{
	    if (spellChecker.lookup(wEntry.getWord(),wordTable,wEntry.getExact(),verbose)){ //lookup returns true if it found it
		addWord(wEntry.getWord());
                return true;
            }
	    Suggestion suggestion = new Suggestion(wEntry,wordTable.getWords());
	    wordList.addElement(suggestion);
        }catch (final IOException e) {e.printStackTrace();Diagnostics.logException(e);}
        return false;
    }

    public final void learnWord(final String s){
    	super.learnWord(s);
        // The index learns the word only when the inherited enabled flag is set.
        if (enabled) spellChecker.indexWord(s);
    }

    public final String toString() {
        return new StringBuffer("SyreVoDictionaryLocal: ready? ").append(isReady()).append(" ").append(language).append(" ").append(country).append(" ").append(variant).toString();
    }


}
