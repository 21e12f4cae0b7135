/*
 * A cache with capacity 2 must drop the oldest key, "a", when a third key is put. The timeout
 * turns a hang into a failure.
 */
package syrevo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LruCacheTest {

	@Test(timeout = 5000)
	public void fullSmallCacheEvictsTheOldestEntry() {
		LruCache cache = new LruCache(2);
		cache.put("a", "");
		cache.put("b", "");
		cache.put("c", "");
		assertFalse(cache.containsKey("a"));
		assertTrue(cache.containsKey("b"));
		assertTrue(cache.containsKey("c"));
	}
}
