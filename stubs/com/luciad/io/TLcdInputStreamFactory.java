// A small working replacement of the outside library, written for this project.
package com.luciad.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Opens a source name as a file, a class path resource or a URL. */
public class TLcdInputStreamFactory {
  public InputStream createInputStream(String aSource) throws IOException {
    if (new File(aSource).isFile()) {
      return new FileInputStream(aSource);
    }
    InputStream in = TLcdInputStreamFactory.class.getClassLoader().getResourceAsStream(aSource.startsWith("/") ? aSource.substring(1) : aSource);
    return in != null ? in : new URL(aSource).openStream();
  }
}
