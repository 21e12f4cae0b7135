/*
 * Collects Comparable items; sortedIterator sorts the stored list in place by natural order on
 * each call, then iterates it.
 */
package syrevo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

final class SortableList
{
  private ArrayList items = new ArrayList(128);
  
  final void add(Comparable comparable)
  {
    items.add(comparable);
  }
  
  final Iterator sortedIterator()
  {
    Collections.sort(items);
    return items.iterator();
  }
}
