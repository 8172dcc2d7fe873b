// A small working replacement of the outside library, written for this project.
package com.luciad.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** Input stream helpers. */
public class TLcdInputStreamUtil {
  private TLcdInputStreamUtil() {
  }

  /** Skips exactly aCount bytes, or throws EOFException. */
  public static void skipAll(InputStream aStream, long aCount) throws IOException {
    while (aCount > 0) {
      long skipped = aStream.skip(aCount);
      if (skipped <= 0) {
        if (aStream.read() < 0) {
          throw new EOFException("Could not skip " + aCount + " more bytes");
        }
        skipped = 1;
      }
      aCount -= skipped;
    }
  }
}
