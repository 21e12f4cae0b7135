/*
 * Holds a counter and a flag; LetterCounts adds its array on top of them.
 */
package syrevo;

class BaseStats
{
  int count;
  boolean flagged;
}
