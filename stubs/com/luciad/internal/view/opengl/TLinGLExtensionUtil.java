// A plain stand-in of the GL host's renderer internals, written for this project.
package com.luciad.internal.view.opengl;

import com.luciad.view.opengl.binding.ILcdGLDrawable;

/** Tells which GL extensions a drawable offers. */
public final class TLinGLExtensionUtil {
  private TLinGLExtensionUtil() {
  }

  public static boolean isVertexBufferObjectSupported(ILcdGLDrawable aGLDrawable) {
    return aGLDrawable.getGL().isExtensionAvailable("GL_ARB_vertex_buffer_object");
  }

  public static boolean isGenerateMipMapSupported(ILcdGLDrawable aGLDrawable) {
    return aGLDrawable.getGL().isExtensionAvailable("GL_SGIS_generate_mipmap");
  }
}
