/*
 * Filename filter that accepts an entry only when the name, resolved against the directory being
 * listed, is itself a directory.
 */
package elsaro.wolf.speedreading;

import java.io.File;
import java.io.FilenameFilter;

class KindleDirectoryFilter implements FilenameFilter
{
    final BookListLoader owner;
    
    KindleDirectoryFilter(BookListLoader owner)
    {
        this.owner=owner;
    }
    
    public boolean accept(File f, String name)
    {
        return new File(f, name).isDirectory();
    }

}
