package elsaro.wolf.speedreading;

import java.io.File;
import java.io.FilenameFilter;

class DirectoryFilter2 implements FilenameFilter
{
    final BookListLoader owner;
    
    DirectoryFilter2(BookListLoader owner)
    {
        this.owner=owner;
    }
    
    public boolean accept(File f, String name)
    {
        return new File(f, name).isDirectory();
    }

}
