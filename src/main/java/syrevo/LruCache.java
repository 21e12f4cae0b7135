/*
 * Holds up to capacity weight units of entries, found through a Hashtable and ordered by a doubly
 * linked Node list with the newest at head and the oldest at tail. put always uses weight 1,
 * replaces any earlier entry for the key and evicts from the tail in batches when full.
 * containsKey does not reorder entries, so eviction follows insertion order. Every non-private
 * method is synchronized.
 */
package syrevo;

import java.util.Hashtable;

final class LruCache{

  private Node tail, head;
  private Hashtable map;
  private int capacity;
  private int size;


  LruCache(int capacity) {
    this.capacity = capacity;
    reset();
  }
  
  final synchronized void put(Object k, Object v) {
    insert(k, v, 1);
  }
  

  private synchronized void insert(Object k, Object v, int weight) {
      if (map.containsKey(k))
        removeEntry(k);
      // Eviction rounds repeat until the new entry fits or nothing is left to evict.
      while (size + weight > capacity)
      {
        int removals = 0;
        // Each round evicts floor(capacity/4) entries from the tail, using integer division, and
        // at least one. For example, capacity 100 evicts 25 at a time, capacity 2 evicts 1.
        if (tail != null){
          // evict up to a quarter of the capacity, oldest entries first
          for (int evicted = 0; evicted < Math.max(1, capacity / 4) && tail != null; evicted++)
          {
            size -= tail.weight;
            map.remove(tail.key);
            unlink(tail);
          }
          removals = 1;
        }
        if (removals == 0)
          break;
      }
      // With a capacity below the weight, for example capacity 0, the entry is silently not
      // stored.
      if (size + weight > capacity)
        return;
      Node l = new Node(this);
      l.key = k;
      l.value = v;
      l.weight = weight;
      map.put(k, l);
      l.next = head;
      l.prev = null;
      if (head != null)
        head.prev = l;
      head = l;
      if (tail == null)
        tail = l;
      size += l.weight;
  }

  private synchronized Object removeEntry(Object k) {
    Node l;
    if ((l = (Node)map.remove(k)) == null)
      return null;
    unlink(l);
    size -=  l.weight;
    return l.value;
  }
  
  final synchronized boolean containsKey(Object k) {
    return map.containsKey(k);
  }
  
  private synchronized void reset() {
    map = new Hashtable();
    tail = null;
    head = null;
    size = 0;
  }
  
  /**
   * Fixes head or tail when the node sits at an end; the node's own links are left as they were.
   */
  private void unlink(Node l) {
    if (l.prev != null)
      l.prev.next = l.next;
    else 
      head = l.next;
    if (l.next != null)
      l.next.prev = l.prev;
    else 
      tail = l.prev;
  }
  
  public final synchronized String toString() {
    StringBuffer b;
    Node l;
    b = new StringBuffer();
    b.append("LRU ");
    b.append(size);
    b.append("/");
    b.append(capacity);
    b.append(" Order: ");
    l = head;
    while (l != null) {
        b.append(l.key);
        if (l.next != null)
          b.append(", ");
        l = l.next;
    }
    return b.toString();
  }
}
