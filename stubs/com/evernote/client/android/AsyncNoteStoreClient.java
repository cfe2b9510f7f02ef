// Stand-in for the Evernote Android SDK's AsyncNoteStoreClient: answers from the account's local
// folder with the real com.evernote.edam types. Each subfolder is a notebook (its name is also its
// guid, its last change its update time); each file in a notebook is a note: its content is the
// file's text (ENML or HTML), its title the file name without extension, its guid
// "notebook/file name", its update time the file's last change.
package com.evernote.client.android;

import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.notestore.NotesMetadataResultSpec;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteSortOrder;
import com.evernote.edam.type.Notebook;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

public class AsyncNoteStoreClient {
	private final File folder;

	AsyncNoteStoreClient(File folder) {
		this.folder = folder;
	}

	public void listNotebooks(OnClientCallback<List<Notebook>> callback) {
		ClientCall.run(new Callable<List<Notebook>>() {
			@Override
			public List<Notebook> call() {
				List<Notebook> notebooks = new ArrayList<Notebook>();
				for (File dir : sorted(folder)) {
					if (dir.isDirectory()) {
						Notebook notebook = new Notebook();
						notebook.setGuid(dir.getName());
						notebook.setName(dir.getName());
						notebook.setServiceUpdated(dir.lastModified());
						notebooks.add(notebook);
					}
				}
				return notebooks;
			}
		}, callback);
	}

	public void findNotes(final NoteFilter filter, final int offset, final int maxNotes,
			OnClientCallback<NoteList> callback) {
		ClientCall.run(new Callable<NoteList>() {
			@Override
			public NoteList call() throws Exception {
				List<Note> found = find(filter);
				NoteList list = new NoteList();
				list.setStartIndex(offset);
				list.setTotalNotes(found.size());
				list.setNotes(page(found, offset, maxNotes));
				for (Note note : list.getNotes()) note.unsetContent(); // getNote gives the content
				return list;
			}
		}, callback);
	}

	/** Each hit carries its guid and the fields the spec asks for. */
	public void findNotesMetadata(final NoteFilter filter, final int offset, final int maxNotes,
			final NotesMetadataResultSpec spec, OnClientCallback<NotesMetadataList> callback) {
		ClientCall.run(new Callable<NotesMetadataList>() {
			@Override
			public NotesMetadataList call() throws Exception {
				List<Note> found = find(filter);
				NotesMetadataList list = new NotesMetadataList();
				list.setStartIndex(offset);
				list.setTotalNotes(found.size());
				list.setNotes(new ArrayList<NoteMetadata>());
				for (Note note : page(found, offset, maxNotes)) {
					NoteMetadata hit = new NoteMetadata(note.getGuid());
					if (spec.isIncludeTitle()) hit.setTitle(note.getTitle());
					if (spec.isIncludeUpdated()) hit.setUpdated(note.getUpdated());
					list.addToNotes(hit);
				}
				return list;
			}
		}, callback);
	}

	/** The note is always given with its content; resource data is not kept. */
	public void getNote(final String guid, final boolean withContent,
			boolean withResourcesData, boolean withResourcesRecognition,
			boolean withResourcesAlternateData, OnClientCallback<Note> callback) {
		ClientCall.run(new Callable<Note>() {
			@Override
			public Note call() throws Exception {
				File file = new File(folder, guid);
				if (!file.isFile() || !folder.equals(file.getParentFile().getParentFile())) {
					EDAMNotFoundException e = new EDAMNotFoundException();
					e.setIdentifier("Note.guid");
					e.setKey(guid);
					throw e;
				}
				Note note = note(file);
				return note;
			}
		}, callback);
	}

	/**
	 * The notes of the filter's notebook (all notebooks when it names none) that hold every one
	 * of its words at the start of a word of the title or text, case aside; in notebook and
	 * file-name order, or most recently updated first for NoteSortOrder.UPDATED.
	 */
	private List<Note> find(NoteFilter filter) throws IOException {
		List<Note> found = new ArrayList<Note>();
		for (File dir : sorted(folder)) {
			if (!dir.isDirectory()
					|| filter.getNotebookGuid() != null && !filter.getNotebookGuid().equals(dir.getName())) {
				continue;
			}
			for (File file : sorted(dir)) {
				if (file.isFile()) {
					Note note = note(file);
					if (filter.getWords() == null || hasWords(note, filter.getWords())) found.add(note);
				}
			}
		}
		// The filter's ascending flag is ignored, so UPDATED is always newest first, and every
		// other order keeps folder and file-name order. The Evernote service honours both the
		// order and the flag.
		if (filter.getOrder() == NoteSortOrder.UPDATED.getValue()) {
			Comparator<Note> byUpdated = new Comparator<Note>() {
				@Override
				public int compare(Note a, Note b) {
					return Long.compare(a.getUpdated(), b.getUpdated());
				}
			};
			Collections.sort(found, Collections.reverseOrder(byUpdated));
		}
		return found;
	}

	private static boolean hasWords(Note note, String words) {
		String text = note.getTitle() + " " + note.getContent().replaceAll("<[^>]*>", " ");
		// Every term, including search-grammar terms such as tag: or intitle:, is matched here as
		// a plain word prefix, unlike the Evernote service, which reads such terms as operators.
		for (String word : words.trim().split("\\s+")) {
			if (!Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(word),
					Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text).find()) {
				return false;
			}
		}
		return true;
	}

	private static Note note(File file) throws IOException {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		Note note = new Note();
		note.setGuid(file.getParentFile().getName() + "/" + name);
		note.setTitle(dot > 0 ? name.substring(0, dot) : name);
		note.setUpdated(file.lastModified());
		note.setContent(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		return note;
	}

	private static List<Note> page(List<Note> notes, int offset, int maxNotes) {
		int from = Math.min(offset, notes.size());
		return new ArrayList<Note>(notes.subList(from, Math.min(notes.size(), from + maxNotes)));
	}

	private static List<File> sorted(File dir) {
		File[] files = dir.listFiles();
		List<File> list = files == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
		Collections.sort(list);
		return list;
	}
}
