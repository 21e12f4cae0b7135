package syrevo;

import java.util.concurrent.ConcurrentHashMap;

final class CacheRegistry{

  private static ConcurrentHashMap instances = new ConcurrentHashMap();

  /**
   * There is one cache per language+country string. The unlocked lookup is repeated under the
   * lock, so racing callers share the first cache stored and any extra one is discarded.
   */
  private static LruCache getCache(String language, String country) {
    LruCache lrucache;
    if ((lrucache = (LruCache)instances.get((new StringBuffer(String.valueOf(language))).append(country).toString())) == null) {
      lrucache = new LruCache(StatusBar.getPageSize());
      synchronized (instances) {
        if (instances.get((new StringBuffer(String.valueOf(language))).append(country).toString()) == null)
          instances.put((new StringBuffer(String.valueOf(language))).append(country).toString(), lrucache);
        else
          lrucache = (LruCache)instances.get((new StringBuffer(String.valueOf(language))).append(country).toString());
      }
    }
    return lrucache;
  }
  
  static void addToCache(String language, String country, String word) {
    LruCache lrucache;
    if ((lrucache = getCache(language, country)) != null)
      lrucache.put(word, "");
  }
  
  static boolean containsInCache(String language, String country, String word) {
    LruCache lrucache;
    if ((lrucache = getCache(language, country)) != null)
      return lrucache.containsKey(word);
    return false;
  }
  
  final static void reset() {
     // Caches already handed out keep working for their holders but are no longer found here.
     instances = new ConcurrentHashMap();
  }
}
