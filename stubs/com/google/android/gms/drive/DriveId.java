// Stand-in for Google Play services' DriveId: names a file by its path below the local Drive
// folder, for example "book.txt".
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

public class DriveId implements Parcelable {
	private final String path;

	DriveId(String path) {
		this.path = path;
	}

	/** The id of the file at this path below the Drive folder, for example "book.txt". */
	public static DriveId decodeFromString(String path) {
		return new DriveId(path);
	}

	String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return "DriveId:" + path;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(path);
	}

	public static final Parcelable.Creator<DriveId> CREATOR = new Parcelable.Creator<DriveId>() {
		@Override
		public DriveId createFromParcel(Parcel in) {
			return new DriveId(in.readString());
		}

		@Override
		public DriveId[] newArray(int size) {
			return new DriveId[size];
		}
	};
}
