/*
 * Helpers that copy an input stream to an output stream in 4096-byte chunks and read a whole
 * stream into memory; copying keeps a byte count that saturates at -1.
 */
package app.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

  public static byte[] readAllBytes(InputStream inputStream) throws IOException {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    // Reads until read returns -1, the end of the stream, so the whole remaining input ends up in
    // memory.
    copyStream(inputStream, byteArrayOutputStream);
    byteArrayOutputStream.flush();
    return byteArrayOutputStream.toByteArray();
  }


  // Adds a to b; a negative b stays as it is, an overflow gives -1
  protected static int saturatingAdd(int a, int b) {
    if (b < 0)
      return b;
    return  (b <= Integer.MAX_VALUE - a) ? a + b : -1;
  }


  public static int copyStream(InputStream inS, OutputStream outS) throws IOException {
    int byteCount = 0;
    byte[] buffer = new byte[4096];

    int byteRead;
    while ((byteRead = inS.read(buffer)) >= 0) {
      outS.write(buffer, 0, byteRead);
      // Once the running total passes Integer.MAX_VALUE it becomes -1 and stays -1, so the
      // returned count is -1 for inputs over 2 GiB.
      byteCount = saturatingAdd(byteRead, byteCount);
    }
    outS.flush();
    return byteCount;
  }
}
