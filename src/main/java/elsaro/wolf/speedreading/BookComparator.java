/*
 * Orders book entries by title for the Kindle list, and puts every KFX placeholder title after all
 * other titles.
 */
package elsaro.wolf.speedreading;

import java.util.Comparator;

class BookComparator implements Comparator {
	final BookListLoader owner;

	BookComparator(BookListLoader owner) {
		super();
		this.owner = owner;
	}

	public int compare(Object a, Object b) {
		return compareBooks((BookEntry) a, (BookEntry) b);
	}

	public int compareBooks(BookEntry book1, BookEntry book2) {
		// Two KFX titles compare as plain strings, so "KFX Kindle Book - 10" sorts before "KFX
		// Kindle Book - 2"; when only book2 is KFX the result is -1, so book1 comes first.
		if (book1.title.startsWith("KFX Kindle Book") && book2.title.startsWith("KFX Kindle Book"))
			return book1.title.compareTo(book2.title);
		else if (book2.title.startsWith("KFX Kindle Book"))
			return -1;
		else if (book1.title.startsWith("KFX Kindle Book"))
			return 1;
		else
			return book1.title.compareTo(book2.title);
	}
}
