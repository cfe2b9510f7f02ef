/*
 * Holds one library entry, either a book's own entry or a bookmark of it, as plain fields that
 * LibraryDatabase fills from and saves to the Library table. The stored path may carry a "$$...$$"
 * section and a "!!" prefix. getPath and getFileName strip the section, while isFinished reads the
 * prefix. toText writes the fields one value per line.
 */
package elsaro.wolf.speedreading.library;

import java.io.File;
import java.util.Date;

public class Book {

	private int id;
	private String name;
	private String path;
	private int type;
	private double progress;
	private int totalChapter;
	private String title;
	private int totalPara;
	private String paragraph;
	private Date date;
	private String bookmark;
	private int page;
	private int para;
	private int pos;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		// The pattern is greedy, so it removes everything from the first "$$" to the last one:
		// "/b/a$$x$$.txt" becomes "/b/a.txt". A null path throws here.
		return path.replaceAll("\\$\\$.*\\$\\$", "");
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFileName() {
		String fileName;
		// Web and Evernote sources have no file name, so the whole path is returned unchanged.
		if (path.startsWith("http")||path.startsWith("evernote:")) {
			fileName = path;

		} else {
			fileName = path.replaceAll("\\$\\$.*\\$\\$", "");
			// Without a separator the stripped path itself is the name; "/b/a.txt" gives "a.txt".
			int i = fileName.lastIndexOf(File.separator);
			if (i != -1) {
				fileName = fileName.substring(i + 1);
			}
		}
		return fileName;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public double getProgress() {
		return progress;
	}

	public void setProgress(double progress) {
		this.progress = progress;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String currentTitle) {
		this.title = currentTitle;
	}

	public String getParagraph() {
		return paragraph;
	}

	public void setParagraph(String paragraph) {
		this.paragraph = paragraph;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getTotalChapter() {
		return totalChapter;
	}

	public void setTotalChapter(int totalChapter) {
		this.totalChapter = totalChapter;
	}

	public int getTotalPara() {
		return totalPara;
	}

	public void setTotalPara(int totalPara) {
		this.totalPara = totalPara;
	}

	public void setBookmark(String bookmark) {
		this.bookmark = bookmark;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getPage() {
		return this.page;
	}

	public int getPara() {
		return para;
	}

	public void setPara(int para) {
		this.para = para;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public int getPos() {
		return this.pos;
	}

	public String getBookmark() {
		return this.bookmark;
	}
	
	/**
	 * Emits 13 lines in a fixed order, with the file name in place of the full path and the date
	 * as epoch milliseconds. date must be set or this throws, while other null fields print as
	 * "null".
	 */
	public String toText(){
		String text=name+"\n";
		
		text+=getFileName()+"\n";
		text+=this.type+"\n";
		text+=this.totalChapter+"\n";
		text+=this.title+"\n";
		text+=this.totalPara+"\n";
		text+=this.paragraph+"\n";
		text+=this.progress+"\n";
		text+=this.date.getTime()+"\n";
		text+=this.bookmark+"\n";
		text+=this.page+"\n";
		text+=this.para+"\n";
		text+=this.pos+"\n";
		
		return text;
	}

	public boolean isFinished() {
		// LibraryDatabase.loadBookmarkPosition looks up rows whose path is "!!" plus a separator
		// and file name, which this prefix test matches.
		return this.path.startsWith("!!");
	}
}
