// A small working replacement of the outside library, written for this project.
package com.luciad.view.opengl.paintable;

/** A GL primitive type. */
public final class TLcdGLPrimitiveType {
  public static final TLcdGLPrimitiveType TRIANGLES = new TLcdGLPrimitiveType(4, "GL_TRIANGLES");

  private final int fGLEnumerant;
  private final String fName;

  private TLcdGLPrimitiveType(int aGLEnumerant, String aName) {
    fGLEnumerant = aGLEnumerant;
    fName = aName;
  }

  public int getGLEnumerant() {
    return fGLEnumerant;
  }

  public String toString() {
    return fName;
  }
}
