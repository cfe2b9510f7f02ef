/*
 * Holds one table-of-contents row: the title and subtitle TocAdapter shows, plus the owning
 * activity.
 */
package elsaro.wolf.speedreading;

class TocEntry {
    final MainActivity activity;
    public String title;
    public String subtitle;

    TocEntry(MainActivity mainActivity, String title, String subtitle) {
        this.activity = mainActivity;
        this.title = title;
        this.subtitle = subtitle;
    }
}
