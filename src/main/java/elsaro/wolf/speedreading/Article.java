/*
 * Holds one Pocket item's address, title and last-update time, linked to the library that fetched
 * it.
 */
package elsaro.wolf.speedreading;

class Article 
{
  final PocketLibrary library;
  String url;
  String title;
  long timeUpdated;
  Article(PocketLibrary library, String url, String title, int time)
  { 
    this.library = library;
    this.url = url;
    this.title = title;
    this.timeUpdated = time;
  }
}
