/*
 * Orders Pocket articles by update time, newest first, because b is compared before a; for
 * example, times 200 and 100 sort 200 first.
 */
package elsaro.wolf.speedreading;

import java.util.Comparator;

class TimeComparator implements Comparator
{
  final PocketFetchTask task;
  TimeComparator(PocketFetchTask task)
  { this.task = task;
  }
  public int compare(Object a, Object b)
  {
    return compareByTime((Article)a, (Article)b);
  }
  public int compareByTime(Article a, Article b)
  { return Double.compare( b.timeUpdated, a.timeUpdated );
  }    
}
