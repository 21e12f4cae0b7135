/*
 * List entry for LruCache, holding key, value, weight and both neighbours.
 */
package syrevo;

final class Node{
  
  Node next;
  Node prev;
  Object key;
  Object value;
  int weight;

  Node(final LruCache aLruCache) {
  }
}
