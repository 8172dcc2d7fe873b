/*
 * Builds a GLSL program lazily: on the first enable, each source is read as text, compiled as a
 * shader of its matching type, and all shaders are linked into one program object whose id is kept
 * for later calls. Each enable then makes that program current and calls setVariableUniforms for
 * per-call uniforms, while prepareProgram runs only once, right after a successful build. disable
 * switches back to object 0, meaning no program. Read, compile and link failures surface as
 * IllegalArgumentException carrying the source name or GL info log.
 */
package com.luciad.internal.earth.view.opengl.shaders;

import com.luciad.io.TLcdInputStreamFactory;
import com.luciad.view.opengl.ILcdGLContext;
import com.luciad.view.opengl.binding.ILcdGL;
import com.luciad.view.opengl.binding.ILcdGLDrawable;
import com.luciad.view.opengl.painter.ILcdGLPaintMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * <p>GLSL shader program that is compiled and linked from shader sources, which are read
 * through a TLcdInputStreamFactory the first time the program is enabled.</p>
 */
public class ShaderProgram {
  public static final int VERTEX = 35633; // GL_VERTEX_SHADER_ARB
  public static final int FRAGMENT = 35632; // GL_FRAGMENT_SHADER_ARB

  private int programId = -1;
  private String[] sources;
  private int[] types;

  /**
   * sources and types are parallel arrays: types[i] is the shader type for sources[i], and build
   * loops over sources.length, so types must be at least that long. Both arrays are stored as
   * given.
   */
  public ShaderProgram(String[] aSources, int[] aTypes) {
    sources = aSources;
    types = aTypes;
  }

  public void enable(ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aMode,
                     ILcdGLContext aContext) {
    ILcdGL gl = aGLDrawable.getGL();
    // -1 marks a program that is not built yet. Building and prepareProgram run only on the first
    // enable; if reading, compiling or linking throws, programId stays -1 and the next enable
    // tries again.
    if (programId == -1) {
      build(aGLDrawable);
      // The program must be current before prepareProgram, because uniform calls apply to the
      // program in use.
      gl.glUseProgramObjectARB(programId);
      prepareProgram(aGLDrawable, aObject, aMode, aContext, programId);
    }
    gl.glUseProgramObjectARB(programId);
    setVariableUniforms(aGLDrawable, aObject, aMode, aContext, programId);
  }

  public void disable(ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aMode,
                      ILcdGLContext aContext) {
    ILcdGL gl = aGLDrawable.getGL();
    gl.glUseProgramObjectARB(0);
  }

  protected void prepareProgram(ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aMode,
                                ILcdGLContext aContext, int aProgramObject) {
    //to be implemented in sub-classes.
  }

  protected void setVariableUniforms(ILcdGLDrawable aGLDrawable, Object aObject,
                                     ILcdGLPaintMode aMode, ILcdGLContext aContext,
                                     int aProgramObject) {
    //to be implemented in sub-classes.
  }

  /**
   * Shaders are compiled in source order; an exception on any of them skips linking, so programId
   * keeps its -1 marker.
   */
  private void build(ILcdGLDrawable aGLDrawable) {
    int[] shaders = new int[sources.length];
    for (int i = 0; i < shaders.length; i++) {
      shaders[i] = compileShader(aGLDrawable.getGL(), sources[i], types[i]);
    }
    programId = linkProgram(aGLDrawable.getGL(), shaders);
  }

  /**
   * The reported length counts the terminating null character, so a length of 0 or 1 means an
   * empty log and "" is returned.
   */
  private String getInfoLog(ILcdGL gl, int shader) {
    int[] blen = new int[]{0};
    int[] slen = new int[]{0};
    gl.glGetObjectParameterivARB(shader,
                                 35716, // GL_OBJECT_INFO_LOG_LENGTH_ARB
                                 blen);
    if (blen[0] > 1) {
      byte[] log = new byte[blen[0]];
      gl.glGetInfoLogARB(shader, blen[0], slen, log);
      return new String(log);
    }
    return "";
  }

  /**
   * Each line gets a trailing "\n", so mixed line endings become "\n" and the text always ends
   * with one. The stream is closed in finally even when reading throws.
   */
  private String readSource(String aSource) throws IOException {
    TLcdInputStreamFactory isf = new TLcdInputStreamFactory();

    InputStream in = isf.createInputStream(aSource);
    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

    StringBuffer result = new StringBuffer();
    try {
      String line = reader.readLine();
      while (line != null) {
        result.append(line + "\n");
        line = reader.readLine();
      }
    } finally {
      in.close();
    }

    return result.toString();
  }

  /**
   * The log is fetched before the status check, so the exception message can include the linker's
   * output; any status other than 1 counts as failure.
   */
  private int linkProgram(ILcdGL gl, int[] aShaders) {
    int[] linked = new int[]{0};
    int result = gl.glCreateProgramObjectARB();
    for (int i = 0; i < aShaders.length; i++) {
      int shader = aShaders[i];
      gl.glAttachObjectARB(result, shader);
    }
    gl.glLinkProgramARB(result);
    gl.glGetObjectParameterivARB(result, 35714, // GL_OBJECT_LINK_STATUS_ARB
                                 linked);
    String log = getInfoLog(gl, result);
    if (linked[0] != 1) {
      throw new IllegalArgumentException("Can't link programs:\n" + log);
    }
    return result;
  }

  /**
   * IOException is wrapped so every failure here reaches enable as the same unchecked type.
   */
  private int compileShader(ILcdGL gl, String aSource, int aType) {
    int[] compiled = new int[]{0};
    try {
      String source = readSource(aSource);
      int len = source.length();
      int result = gl.glCreateShaderObjectARB(aType);
      gl.glShaderSourceARB(result, 1, new String[]{source}, new int[]{len});
      gl.glCompileShaderARB(result);
      gl.glGetObjectParameterivARB(result, 35713, // GL_OBJECT_COMPILE_STATUS_ARB
                                   compiled);
      String log = getInfoLog(gl, result);
      if (compiled[0] != 1) {
        throw new IllegalArgumentException("Can't compile program [" +
                                           aSource + "]:\n" + log);
      }
      return result;
    }
    catch (IOException e) {
      throw new IllegalArgumentException("Can't read program [" + aSource + "]", e);
    }

  }

  /**
   * Queries the stored id, so it only gives useful locations after enable has built the program.
   */
  protected int getUniformLocation(ILcdGL gl, String aName) {
    return gl.glGetUniformLocationARB(programId, aName);
  }
}
