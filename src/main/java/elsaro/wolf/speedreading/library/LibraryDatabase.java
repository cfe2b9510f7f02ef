/*
 * Stores library entries in the SQLite table Library, reached through LibraryDbHelper. open() must
 * run before any query, since database is null until then. Each row is either a book's own entry,
 * with an empty bookmark column, or a bookmark entry. saveBookRecord keeps one own entry per path
 * by updating it but always inserts bookmark entries. readBook turns a row back into a Book by
 * column position, with the date stored as formatted text.
 */
package elsaro.wolf.speedreading.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class LibraryDatabase {

	private SQLiteDatabase database;
	private LibraryDbHelper dbHelper;
	/**
	 * readBook reads these by index, so their order must match its sequence of setters; index 9 is
	 * the date.
	 */
	private String[] columns = { "_id", "name",
			"path", "type", "totalchapter",
			"title", "totalpara", "paragraph",
			"progress", "date","bookmark", "page",
			"para" ,"pos"};

	public LibraryDatabase(Context context) {
		dbHelper = new LibraryDbHelper(context);
	}

	public void open() {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		if (dbHelper != null)
			dbHelper.close();
	}

	public ArrayList getAllBooks() {
		ArrayList<Book> books = new ArrayList<Book>();
		Cursor cursor = database.query("Library", columns, null,
				null, null, null, null);
		// On an empty table moveToFirst fails and isAfterLast is already true, so an empty list is
		// returned.
		cursor.moveToFirst();
		try{
			while (!cursor.isAfterLast()) {
				Book book = readBook(cursor);
				books.add(book);
				cursor.moveToNext();
			}
		}catch(Exception ex){
			
		}
		// make sure to close the cursor
		cursor.close();
		return books;
	}

	private Book readBook(Cursor cursor) {
		Book book = new Book();
		int i = 0;
		book.setId(cursor.getInt(i++));
		book.setName(cursor.getString(i++));
		book.setPath(cursor.getString(i++));
		book.setType(cursor.getInt(i++));
		book.setTotalChapter(cursor.getInt(i++));
		book.setTitle(cursor.getString(i++));
		book.setTotalPara(cursor.getInt(i++));
		book.setParagraph(cursor.getString(i++));
		book.setProgress(cursor.getDouble(i++));
		i++;//skip date, parsed below
		book.setBookmark(cursor.getString(i++));
		book.setPage(cursor.getInt(i++));
		book.setPara(cursor.getInt(i++));
		book.setPos(cursor.getInt(i++));
		
		SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
		try {
			// After the pos read i is 14, so i-5 is 9, the date column. A string that does not
			// parse leaves the date null.
			book.setDate(dateParser.parse(cursor.getString(i-5)));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return book;
	}

	public void insertBook(ContentValues values) {
		database.insert("Library", null, values);
	}

	public void updateBookValues(int id, ContentValues values) {
		database.update("Library", values, "_id = "+ id, null);
	}

	public void deleteBook(int id) {
		database.delete("Library", "_id = " + id, null);
	}

	public void deleteAllBooks(){
		database.delete("Library", null, null);
	}
	
	//Save book information
	public void saveBook(Book book){
		String name=book.getName();
		String path=book.getPath();
		int type=book.getType();
		int totalChapter=book.getTotalChapter();
		String title=book.getTitle();
		int totalPara=book.getTotalPara();
		String paragraph=book.getParagraph();
		double progress=book.getProgress();
		Date date=book.getDate();
		String bookmark=book.getBookmark();
		int page=book.getPage();
		int para=book.getPara();
		int pos=book.getPos();
		// readBook parses with the same pattern, and text in any other form would fail to parse
		// and leave the loaded date null. date must not be null here.
		String dateText=new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss",Locale.US).format(date);//FORMAT MUST NOT CHANGE
		saveBookRecord(name, path, type, totalChapter, title, totalPara, paragraph, progress, dateText, bookmark, page, para, pos);
	}
	
	//Save book information
	public void saveBookRecord(String name,String path,int type,int totalChapter,String title,int totalPara,String paragraph,double progress,String date,String bookmark,int page,int para,int pos) {
		if (name == null || name.equals("")) {
			return;
		}

		ContentValues values = new ContentValues();
		values.put("path", path);
		
		values.put("type", type);
		values.put("totalchapter", totalChapter);
		values.put("title", title);
		values.put("totalpara", totalPara);
		values.put("paragraph", paragraph);
		values.put("progress", progress);
		values.put("date", date);
		values.put("bookmark", bookmark);
		values.put("page", page);
		values.put("para", para);
		values.put("pos", pos);
		
		ArrayList<Integer>bookIds=findBookIds(path);
		
		// Saving path /b/a.txt twice with an empty bookmark updates one row. Saving it twice with
		// bookmark "Ch 3" adds two rows. bookmark must not be null.
		if (bookIds.size() == 0||!bookmark.equals("")) {
			values.put("name", name);
			this.insertBook(values);
		} else {
			// The update leaves the stored name alone, since name is put only on insert; with
			// several matching rows only the first is updated.
			updateBookValues(bookIds.get(0), values);
		} 
		
	}
	
	/**
	 * Moves bookmark rows stored under the finished path back to the given path. Returns page, para and
	 * pos from the matching row with an empty bookmark column, or null if there is none. Web,
	 * Evernote and separator-less paths return null.
	 */
	public int[] loadBookmarkPosition(String path, String name) {
		int[] position=null;
		if(!path.startsWith("http")&&!path.startsWith("evernote:")){
			int i=path.lastIndexOf(File.separator);
			if(i!=-1){
				String fileName=path.substring(i+1);
			ContentValues values = new ContentValues();
			values.put("path", path);
			
			// For /b/a.txt on a "/" separator this looks up rows with path "!!/a.txt" and the
			// given name.
			Cursor res=queryBookmarkRow("!!"+ File.separator + fileName,name);
			if(res!=null&&res.getCount()>0){
				res.moveToFirst();
				while(!res.isAfterLast()){
					// Every matching row, bookmark or not, gets the given path back. If several
					// have an empty bookmark, the last one's position is returned.
					this.updateBookValues(res.getInt(0), values);
					if(res.getString(1).equals(""))position=new int[]{res.getInt(2),res.getInt(3),res.getInt(4)};
					res.moveToNext();
				}
			}
			res.close();
			}
		}
		return position;
	}
	
	public void renameBook(String newName,int id) {
		ContentValues values=new ContentValues();
		values.put("name", newName);
		database.update("Library", values,"_id = "+ id, null);		
	}

	public void updateBookmark(String bookmark, int id) {
		ContentValues values=new ContentValues();
		values.put("bookmark", bookmark);
		database.update("Library", values,"_id = "+ id, null);
		
	}
	
	public ArrayList<Integer> findBookIds(String path){
		// Values are bound as arguments, and the empty string selects own entries only.
		Cursor cursor = database.query("Library", new String[]{"_id",}, "path = ? AND bookmark = ?", new String[]{path,""},null,null,null);
		ArrayList<Integer> ids=new ArrayList<Integer>();
		if(cursor!=null&&cursor.getCount()>0){
			cursor.moveToFirst();
			do{
				ids.add(cursor.getInt(0));
			}while(cursor.moveToNext());
		}
		cursor.close();
		return ids;
	}
	
	public Cursor queryBookmarkRow(String path,String name){
		// Columns come back as _id, bookmark, page, para, pos, the indexes 0 to 4 that
		// loadBookmarkPosition reads. The caller closes the cursor.
		return database.query("Library",new String[]{"_id","bookmark","page","para","pos"}, "path = ? AND name = ?", new String[]{path,name}, null, null, null);
	}

	public boolean isOpen() {
		// Returns false before open(), and after close() since the helper closes the database.
		return database != null && database.isOpen();
	}

}
