/*
 * Adds a 26-slot int array, starting at all zeros, to BaseStats.
 */
package syrevo;

final class LetterCounts
  extends BaseStats
{
  int[] counts = new int[26];
}
