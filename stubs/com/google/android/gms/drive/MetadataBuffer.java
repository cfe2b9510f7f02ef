// Stand-in for Google Play services' MetadataBuffer: the Metadata of a folder's children.
package com.google.android.gms.drive;

import java.util.List;

public class MetadataBuffer {
	private final List<Metadata> items;

	MetadataBuffer(List<Metadata> items) {
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public Metadata get(int index) {
		return items.get(index);
	}

	/** Frees the buffer's data; the stand-in's list holds nothing beyond the heap. */
	public void release() {
	}
}
