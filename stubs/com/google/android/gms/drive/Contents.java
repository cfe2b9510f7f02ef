// Stand-in for Google Play services' Contents: a Drive file's bytes. Reading comes from the
// file; what is written is kept until it is committed or a file is created from it.
package com.google.android.gms.drive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Contents {
	private final InputStream input;
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();

	Contents(InputStream input) {
		this.input = input;
	}

	public InputStream getInputStream() {
		return input != null ? input : new ByteArrayInputStream(new byte[0]);
	}

	public OutputStream getOutputStream() {
		return output;
	}

	byte[] written() {
		return output.toByteArray();
	}

	void close() {
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				// Nothing was read from it that could be lost.
			}
		}
	}
}
