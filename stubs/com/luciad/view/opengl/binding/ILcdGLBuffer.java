// A plain stand-in of the GL host's OpenGL binding, written for this project.
package com.luciad.view.opengl.binding;

import java.nio.Buffer;

/**
 * A native buffer handed to GL calls; it shares content and position with the NIO buffer it wraps.
 */
public interface ILcdGLBuffer {
  int capacity();

  void position(int aPosition);

  void rewind();

  /** The wrapped NIO buffer, read by the GL at call time. */
  Buffer getBuffer();
}
