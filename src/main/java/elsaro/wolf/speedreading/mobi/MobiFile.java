/*
 * Owns the file handle for one book. The constructor opens it, builds the record index and book
 * header, stores the title and then closes it; readText reopens it for one full content read and
 * refuses DRM books. Static helpers read big-endian integers and unsigned values from byte arrays
 * for the other classes.
 */
package elsaro.wolf.speedreading.mobi;

import elsaro.wolf.speedreading.MainActivity.LoadKindleTask.Progress;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class MobiFile {
    RandomAccessFile raf;
    private String title = "";
    File file;
    Progress listener;
    PalmDatabase database;
    MobiBook book;
    public MobiFile(File file,Progress listener) throws IOException{
        this.file = file;
        this.listener = listener;
        openFile();
        // The handle is closed even when parsing fails, so every later read needs openFile first.
        try {
            database = new PalmDatabase(this);
            book = new MobiBook(this,database,0);
            setTitle(book.readTitle());
        } finally {
            raf.close();
        }
    }

    public String readText() throws IOException {
        if(database.type.equals("BOOKMOBI") || database.type.equals("TEXtREAd"))
            return extractText(database, book);
        else 
            throw new IOException("Invalid File Format!");
    }

    public boolean hasDrm() {
       return book.hasDrm();
    }

    private String extractText(PalmDatabase database,MobiBook book) throws IOException {
        // Reopened here because the constructor closed the handle.
        openFile();
        StringBuilder retbuff;
        try {
            if (!book.hasDrm())
                retbuff = new StringBuilder().append(book.readContent());
            else throw new IOException("Book is DRM-Encrypted!");
        } finally {
            raf.close();
        }
        return retbuff.toString();
    }


    public void openFile() throws FileNotFoundException {
        raf = new RandomAccessFile(file,"r");
    }

    public byte[] readBytes(int index, int length) throws IOException {
        // Rejects reads that start before the file or run past its current length.
        if (index < 0 || length < 0 || length > raf.length() - index) {
            throw new IOException("Invalid record bounds");
        }
        byte[] info = new byte[length];
        raf.seek(index);
        raf.read(info);
        return info;
    }

    public static String decodeString(byte[] bytes,int start,int end,String encoding) throws UnsupportedEncodingException {
        return new String(Arrays.copyOfRange(bytes, start, end),encoding);
    }

    /**
     * Maps a signed byte to 0..255, e.g. -1 to 255.
     */
    public static int toUnsignedByte(byte a){
        int b = a;
        if(b<0) b=b+256;
        return b;
    }
    /**
     * Reads four bytes big-endian, the ByteBuffer default.
     */
    public static int readInt(byte[] arr, int p){
        ByteBuffer buffer = ByteBuffer.wrap(arr);
        return buffer.getInt(p);
    }
    /**
     * Reads two bytes big-endian as 0..65535, e.g. 0xFFFF gives 65535.
     */
    public static int readUnsignedShort(byte[] arr, int p){
        ByteBuffer buffer = ByteBuffer.wrap(arr);
        int i = buffer.getShort(p);
        if(i<0) i = i+65536;
        return i;
    }
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
