/*
 * Word with a score; compareTo puts higher scores first, so an ascending sort lists the best
 * scores first.
 */
package syrevo;

final class ScoredWord
  implements Comparable
{
  String word;
  private double score;
  
  ScoredWord(String word, double score)
  {
    this.word = word;
    this.score = score;
  }
  
  public final int compareTo(Object obj)
  {
    double d;
    if (score < (d = ((ScoredWord) obj).score))
      return 1;
    if (score > d)
      return -1;
    return 0;
  }
}
