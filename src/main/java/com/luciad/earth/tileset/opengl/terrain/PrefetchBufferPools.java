/*
 * Keeps one pool of preallocated prefetch buffers per level, hands them out through acquire and
 * takes them back through BufferReturnListener when a buffer's unlock runs. Pool sizes start at 4
 * and double per level up to 64, so 7 levels get 4, 8, 16, 32, 64, 64 and 64 buffers. take blocks
 * until a buffer is free, and returnBuffer appends the buffer and wakes one waiter, so buffers are
 * reused in first-in, first-out order.
 */
package com.luciad.earth.tileset.opengl.terrain;

import com.luciad.format.raster.terrain.opengl.io.ALcdGLPrefetchDataBuffer;
import com.luciad.format.raster.terrain.opengl.io.TLcdGLDataDescriptor;

import java.util.LinkedList;

/**
 * Buffer pool which manages buffers with multiple subbuffers, so the buffers can be used
 * to hold multiple levels of detail for the same tile. When unlock() is called on a buffer,
 * the buffer is returned to its pool.
 */
class PrefetchBufferPools {
  private static final int INITIAL_BUFFER_COUNT = 4;
  private static final int GROWTH_FACTOR = 2;
  private static final int MAX_BUFFER_COUNT = 64;

  private BufferLevelPool[] levelPools;

  public PrefetchBufferPools(TLcdGLDataDescriptor aDataDescriptor) {
    int levelCount = aDataDescriptor.getLevelCount();
    levelPools = new BufferLevelPool[levelCount];
    int nbBuffers = INITIAL_BUFFER_COUNT;
    for (int level = 0; level < levelCount; level++) {
      levelPools[level] = new BufferLevelPool(aDataDescriptor, level, nbBuffers);
      nbBuffers = Math.min(MAX_BUFFER_COUNT, nbBuffers * GROWTH_FACTOR);
    }
  }

  /**
   * The buffer class follows the descriptor's element type; any other type fails with its simple
   * class name, e.g. "Integer".
   */
  private static ALcdGLPrefetchDataBuffer createBuffer(BufferReturnListener aOwner, Class aDataType, int[] aSizes) {
    if (aDataType.equals(Byte.class)) {
      return new BytePrefetchBuffer(aOwner, aSizes);
    } else if (aDataType.equals(Float.class)) {
      return new FloatPrefetchBuffer(aOwner, aSizes);
    } else {
      String name = aDataType.getName();
      name = name.substring(name.lastIndexOf('.') + 1);
      throw new IllegalArgumentException("Can't create prefetch buffer for elements of type " + name);
    }
  }

  /**
   * Get a free prefetch buffer from the buffer pool.
   */
  public ALcdGLPrefetchDataBuffer acquire(int aLOD) throws InterruptedException {
    return levelPools[aLOD].take();
  }

  private static class BufferLevelPool implements BufferReturnListener {
    private final LinkedList buffers;

    public BufferLevelPool(TLcdGLDataDescriptor aDataDescriptor, int aLevel, int aBufferCount) {
      int levelCount = aDataDescriptor.getLevelCount();
      // A level L buffer holds one subbuffer per level from L to the last, so with 3 levels, level
      // 0 buffers get 3 subbuffers and level 2 buffers get 1.
      int nbSubBuffers = levelCount - aLevel;
      int[] sizes = new int[nbSubBuffers];
      for (int i = 0, level = aLevel; i < sizes.length; i++, level++) {
        sizes[i] = aDataDescriptor.getSize(level);
      }

      buffers = new LinkedList();
      for (int bufferIndex = 0; bufferIndex < aBufferCount; bufferIndex++) {
        ALcdGLPrefetchDataBuffer buffer = createBuffer(this, aDataDescriptor.getDataType(), sizes);
        buffers.addLast(buffer);
      }
    }

    public ALcdGLPrefetchDataBuffer take() throws InterruptedException {
      synchronized (buffers) {
        while (buffers.isEmpty()) {
          // The timed wait only bounds each sleep, since the loop keeps waiting; take returns only
          // with a buffer or by InterruptedException.
          buffers.wait(5000);
        }
        return (ALcdGLPrefetchDataBuffer) buffers.removeFirst();
      }
    }

    @Override
    public void returnBuffer(ALcdGLPrefetchDataBuffer aBuffer) {
      synchronized (buffers) {
        buffers.addLast(aBuffer);
        buffers.notify();
      }
    }

  }
}
