package syrevo;

import java.util.concurrent.ConcurrentHashMap;

final class CacheRegistry{

  private static ConcurrentHashMap instances = new ConcurrentHashMap();

  /**
   * There is one cache per s+s1 string. The unlocked lookup is repeated under the lock, so racing
   * callers share the first cache stored and any extra one is discarded.
   */
  private static LruCache getCache(String s, String s1) {
    LruCache lrucache;
    if ((lrucache = (LruCache)instances.get((new StringBuffer(String.valueOf(s))).append(s1).toString())) == null) {
      lrucache = new LruCache(StatusBar.getPageSize());
      synchronized (instances) {
        if (instances.get((new StringBuffer(String.valueOf(s))).append(s1).toString()) == null)
          instances.put((new StringBuffer(String.valueOf(s))).append(s1).toString(), lrucache);
        else
          lrucache = (LruCache)instances.get((new StringBuffer(String.valueOf(s))).append(s1).toString());
      }
    }
    return lrucache;
  }
  
  static void addToCache(String s, String s1, String s2) {
    LruCache lrucache;
    if ((lrucache = getCache(s, s1)) != null)
      lrucache.put(s2, "");
  }
  
  static boolean containsInCache(String s, String s1, String s2) {
    LruCache lrucache;
    if ((lrucache = getCache(s, s1)) != null)
      return lrucache.containsKey(s2);
    return false;
  }
  
  final static void reset() {
     // Caches already handed out keep working for their holders but are no longer found here.
     instances = new ConcurrentHashMap();
  }
}
