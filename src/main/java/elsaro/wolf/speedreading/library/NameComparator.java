/*
 * Orders Book objects for sorting: names are compared with the supplied Collator, and ties are
 * broken newest date first.
 */
package elsaro.wolf.speedreading.library;

import java.text.Collator;
import java.util.Comparator;

class NameComparator
  implements Comparator
{
  NameComparator(Library library, Collator collator)
  {
    this.library = library;
    this.collator = collator;
  }

  public int compare(Object first, Object second)
  {
    return compareByNameThenDate((Book)first, (Book)second);
  }

  public int compareByNameThenDate(Book first, Book second)
  {
    // Compares by name, not title, using the locale collator from Library. When names are equal,
    // the newest book comes first.
    int i = this.collator.compare(first.getName(), second.getName());
    if (i == 0)
      return second.getDate().compareTo(first.getDate());
    return i;
  }

  private final Library library;
  private final Collator collator;
}
