/*
 * Reads bytes from the wrapped stream and assembles them into unsigned or signed 16- and 32-bit
 * values in the current byte order, which setEndian may change between reads. Every read goes
 * through readUnsignedByte, so reaching the end of the stream surfaces as EOFException from any of
 * them.
 */
package com.luciad.earth.tileset.opengl.terrain;

import com.luciad.io.TLcdInputStreamUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads unsigned and signed integers from a stream in a selectable byte order, starting in
 * LITTLE_ENDIAN mode.
 */
class EndianDataReader {
  public static final short BIG_ENDIAN = 1;
  public static final short LITTLE_ENDIAN = 2;
  private InputStream stream;
  private short endian;

  public EndianDataReader(InputStream aSource) {
    stream = aSource;
    endian = LITTLE_ENDIAN;
  }

  /**
   * Only BIG_ENDIAN or LITTLE_ENDIAN is accepted; any other value throws and leaves the byte order
   * unchanged.
   */
  public void setEndian(short aEndian) throws Exception {
    if (aEndian != BIG_ENDIAN && aEndian != LITTLE_ENDIAN) {
      throw new Exception("Must be BinaryFile.LITTLE_ENDIAN or BinaryFile.BIG_ENDIAN");
    }

    endian = aEndian;
  }

  public int getEndian() {
    return endian;
  }

  public short readUnsignedByte() throws IOException {
    int value = stream.read();
    if (value < 0) {
      throw new EOFException();
    }
    return (short) value;
  }

  /**
   * Casting to byte sign-extends, so 0xFF comes back as -1.
   */
  public short readByte() throws IOException {
    return (byte) readUnsignedByte();
  }

  public int readUnsignedShort() throws IOException {
    short first = readUnsignedByte();
    short second = readUnsignedByte();

    int result;

    if (endian == BIG_ENDIAN) {
      // In BIG_ENDIAN mode the first byte is treated as the high byte, and in the other mode
      // the first byte is the low one.
      result = (first << 8) | (second);
    } else {
      // For example, bytes 0x34 then 0x12 give 0x1234 here.
      result = (first) | (second << 8);
    }

    return result;
  }

  public int readSignedShort() throws IOException {
    int result = readUnsignedShort();
    // Values with the top bit set are mapped below zero, e.g. 0xFFFE becomes -(65536 - 65534) =
    // -2.
    if ((result & 0x8000) == 0x8000) {
      // negative
      result = -(0xFFFF + 1 - result);
    }
    return result;
  }

  public long readUnsignedInt() throws IOException {
    short first = readUnsignedByte();
    short second = readUnsignedByte();
    short third = readUnsignedByte();
    short fourth = readUnsignedByte();

    long result;

    if (endian == BIG_ENDIAN) {
      // The top byte is widened to long before the 24-bit shift; an int shift of a byte of 0x80 or
      // more would turn negative and sign-extend into the result.
      result = ((long) first << 24) | (second << 16) | (third << 8) | (fourth);
    } else {
      result = (first) | (second << 8) | (third << 16) | ((long) fourth << 24);
    }

    return result;
  }

  public long readSignedInt() throws IOException {
    long result = readUnsignedInt();
    // For example, 0xFFFFFFFF becomes -1.
    if ((result & 0x80000000L) == 0x80000000L) {
      // negative
      result = -(0xFFFFFFFFL + 1 - result);
    }
    return result;
  }

  public void skip(int aCount) throws IOException {
    TLcdInputStreamUtil.skipAll(stream, aCount);
  }
}
