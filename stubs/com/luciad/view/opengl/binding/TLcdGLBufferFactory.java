// A plain stand-in of the GL host's OpenGL binding, written for this project.
package com.luciad.view.opengl.binding;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/** Wraps NIO buffers as GL buffers; a wrapper shares content and position with its NIO buffer. */
public class TLcdGLBufferFactory {

  public ILcdGLFloatBuffer wrap(FloatBuffer aBuffer) {
    return new GLFloatBuffer(aBuffer);
  }

  public ILcdGLIntBuffer wrap(IntBuffer aBuffer) {
    return new GLIntBuffer(aBuffer);
  }

  public ILcdGLBuffer wrap(ByteBuffer aBuffer) {
    return new GLBuffer(aBuffer);
  }

  public ILcdGLFloatBuffer allocateFloatBuffer(int aCapacity) {
    // FloatBuffer.allocate gives a heap buffer, not the native memory the interface describes; the
    // recording GL reads it through NIO either way.
    return new GLFloatBuffer(FloatBuffer.allocate(aCapacity));
  }

  private static class GLBuffer implements ILcdGLBuffer {
    private final Buffer fBuffer;

    GLBuffer(Buffer aBuffer) {
      fBuffer = aBuffer;
    }

    public int capacity() {
      return fBuffer.capacity();
    }

    public void position(int aPosition) {
      fBuffer.position(aPosition);
    }

    public void rewind() {
      fBuffer.rewind();
    }

    public Buffer getBuffer() {
      return fBuffer;
    }
  }

  private static class GLIntBuffer extends GLBuffer implements ILcdGLIntBuffer {
    GLIntBuffer(IntBuffer aBuffer) {
      super(aBuffer);
    }
  }

  private static class GLFloatBuffer extends GLBuffer implements ILcdGLFloatBuffer {
    GLFloatBuffer(FloatBuffer aBuffer) {
      super(aBuffer);
    }

    public void put(float[] aValues) {
      ((FloatBuffer) getBuffer()).put(aValues);
    }
  }
}
