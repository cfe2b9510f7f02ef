/*
 * Orders Book entries by date, newest first, because it compares the second date to the first;
 * Library.sortByTime sorts the list adapter with it.
 */
package elsaro.wolf.speedreading.library;

import java.util.Comparator;

class DateComparator
  implements Comparator
{
  DateComparator(Library library)
  {
    this.library = library;
  }

  public int compare(Object first, Object second)
  {
    return compareByDate((Book)first, (Book)second);
  }

  public int compareByDate(Book first, Book second)
  {
    return second.getDate().compareTo(first.getDate());
  }

  private final Library library;
}
