// A plain stand-in of the GL host's OpenGL binding, written for this project.
package com.luciad.view.opengl.binding;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A GL that draws nothing: it records what it is asked (state, names, textures, matrices, draw calls)
 * and answers the calls whose results are read back. Depth reads give the far plane (1.0).
 */
public class TLcdGLRecordingGL implements ILcdGL {

  /** The number of texture units. */
  public static final int UNITS = 4;

  /** A draw call with the state it was made in. */
  public static class DrawCall {
    /** The primitive mode (GL_TRIANGLES, GL_LINES, ...) and the number of vertices drawn. */
    public final int mode, count;
    /** The indices drawn (glDrawElements, or first..first+count-1), null for glBegin/glEnd. */
    public final int[] indices;
    /** The interleaved vertex format and data (GL_V3F points for glBegin/glEnd). */
    public final int vertexFormat;
    public final float[] vertices;
    /** The colour, polygon mode, bound texture and texture coordinate array per unit. */
    public final float[] color;
    public final int polygonMode;
    public final int[] boundTextures;
    public final float[][] texCoords;
    /** Column-major matrices: model-view, projection and the texture matrix per unit. */
    public final double[] modelView, projection;
    public final double[][] textureMatrices;

    private DrawCall(TLcdGLRecordingGL aGL, int aMode, int aCount, int[] aIndices, int aFormat, float[] aVertices) {
      mode = aMode;
      count = aCount;
      indices = aIndices;
      vertexFormat = aFormat;
      vertices = aVertices;
      color = aGL.color.clone();
      polygonMode = aGL.polygonMode;
      boundTextures = aGL.boundTextures.clone();
      texCoords = aGL.texCoords.clone();
      modelView = aGL.matrices[0].clone();
      projection = aGL.matrices[1].clone();
      textureMatrices = new double[UNITS][];
      for (int i = 0; i < UNITS; i++) {
        textureMatrices[i] = aGL.matrices[2 + i].clone();
      }
    }
  }

  /** An uploaded texture image. */
  public static class Texture {
    public final int id, width, height, internalFormat, format, type;
    /** A copy of the pixel data. */
    public final Buffer pixels;

    private Texture(int aId, int aWidth, int aHeight, int aInternalFormat, int aFormat, int aType, Buffer aPixels) {
      id = aId;
      width = aWidth;
      height = aHeight;
      internalFormat = aInternalFormat;
      format = aFormat;
      type = aType;
      pixels = aPixels;
    }
  }

  /** The extensions reported as available. */
  public final Set<String> extensions = new HashSet<String>(Arrays.asList("GL_ARB_vertex_buffer_object", "GL_SGIS_generate_mipmap"));
  public final Set<Integer> enabled = new HashSet<Integer>();
  public final Set<Integer> enabledClientStates = new HashSet<Integer>();
  /** Texture and buffer names generated and not deleted. */
  public final Set<Integer> textureNames = new TreeSet<Integer>();
  public final Set<Integer> bufferNames = new TreeSet<Integer>();
  /** The last image uploaded per texture name, and all uploads in order. */
  public final Map<Integer, Texture> textures = new HashMap<Integer, Texture>();
  public final List<Texture> uploads = new ArrayList<Texture>();
  /** The draw calls; the view stand-in clears them at the start of each frame. */
  public final List<DrawCall> drawCalls = new ArrayList<DrawCall>();
  public final float[] color = {1, 1, 1, 1};
  public int polygonMode = GL_FILL;
  /** The active texture unit (0 for GL_TEXTURE0) and the texture bound per unit. */
  public int activeTexture;
  public final int[] boundTextures = new int[UNITS];
  /** The last texture environment value per unit and parameter name, keyed "unit:name". */
  public final Map<String, Integer> texEnv = new HashMap<String, Integer>();

  private final float[][] texCoords = new float[UNITS][];
  private final double[][] matrices = new double[2 + UNITS][];
  private final Map<Integer, Deque<double[]>> matrixStacks = new HashMap<Integer, Deque<double[]>>();
  private final Deque<Object[]> attribStack = new ArrayDeque<Object[]>();
  private final Deque<Object[]> clientAttribStack = new ArrayDeque<Object[]>();
  private final Map<Integer, Integer> boundBuffers = new HashMap<Integer, Integer>();
  private final Map<Integer, Buffer> bufferData = new HashMap<Integer, Buffer>();
  private int matrixMode = GL_MODELVIEW;
  private int clientActiveTexture;
  private int vertexFormat;
  private float[] vertices = new float[0];
  private int beginMode = -1;
  private final List<Float> immediateVertices = new ArrayList<Float>();
  private int nextName = 1;

  public TLcdGLRecordingGL() {
    for (int i = 0; i < matrices.length; i++) {
      matrices[i] = identity();
    }
  }

  public boolean isExtensionAvailable(String aExtension) {
    return extensions.contains(aExtension);
  }

  public void glEnable(int aCapability) {
    enabled.add(aCapability);
  }

  public void glDisable(int aCapability) {
    enabled.remove(aCapability);
  }

  public boolean glIsEnabled(int aCapability) {
    return enabled.contains(aCapability);
  }

  public void glEnableClientState(int aArray) {
    enabledClientStates.add(aArray);
  }

  public void glDisableClientState(int aArray) {
    enabledClientStates.remove(aArray);
  }

  /**
   * The mask is ignored: every push saves the enable set, colour, polygon mode, active unit and
   * bound textures, while OpenGL saves only the groups named in the mask.
   */
  public void glPushAttrib(int aMask) {
    attribStack.push(new Object[]{new HashSet<Integer>(enabled), color.clone(), polygonMode, activeTexture, boundTextures.clone()});
  }

  @SuppressWarnings("unchecked")
  public void glPopAttrib() {
    // Popping an empty stack throws NoSuchElementException here; OpenGL instead records a stack
    // underflow error.
    Object[] state = attribStack.pop();
    enabled.clear();
    enabled.addAll((Set<Integer>) state[0]);
    System.arraycopy(state[1], 0, color, 0, 4);
    polygonMode = (Integer) state[2];
    activeTexture = (Integer) state[3];
    System.arraycopy(state[4], 0, boundTextures, 0, UNITS);
  }

  public void glPushClientAttrib(int aMask) {
    clientAttribStack.push(new Object[]{new HashSet<Integer>(enabledClientStates), clientActiveTexture, texCoords.clone()});
  }

  @SuppressWarnings("unchecked")
  public void glPopClientAttrib() {
    Object[] state = clientAttribStack.pop();
    enabledClientStates.clear();
    enabledClientStates.addAll((Set<Integer>) state[0]);
    clientActiveTexture = (Integer) state[1];
    System.arraycopy(state[2], 0, texCoords, 0, UNITS);
  }

  public void glColor3f(float aRed, float aGreen, float aBlue) {
    glColor4f(aRed, aGreen, aBlue, 1f);
  }

  public void glColor4f(float aRed, float aGreen, float aBlue, float aAlpha) {
    color[0] = aRed;
    color[1] = aGreen;
    color[2] = aBlue;
    color[3] = aAlpha;
  }

  public void glColorMaterial(int aFace, int aMode) {
  }

  /**
   * The face is ignored, so one mode stands for both faces; OpenGL keeps the front and back modes
   * apart.
   */
  public void glPolygonMode(int aFace, int aMode) {
    polygonMode = aMode;
  }

  /**
   * Polygon offset and blend function are dropped, so draw calls carry neither, though OpenGL
   * applies both to later drawing.
   */
  public void glPolygonOffset(float aFactor, float aUnits) {
  }

  public void glBlendFunc(int aSourceFactor, int aDestinationFactor) {
  }

  public void glMatrixMode(int aMode) {
    matrixMode = aMode;
  }

  public void glPushMatrix() {
    int index = matrixIndex(matrixMode, activeTexture);
    matrixStacks.computeIfAbsent(index, k -> new ArrayDeque<double[]>()).push(matrices[index].clone());
  }

  public void glPopMatrix() {
    int index = matrixIndex(matrixMode, activeTexture);
    // With no earlier push for this matrix, matrixStacks.get gives null and this throws
    // NullPointerException rather than setting OpenGL's underflow error.
    matrices[index] = matrixStacks.get(index).pop();
  }

  public void glLoadMatrixf(float[] aColumnMajorMatrix) {
    double[] m = new double[16];
    for (int i = 0; i < 16; i++) {
      m[i] = aColumnMajorMatrix[i];
    }
    glLoadMatrixd(m);
  }

  public void glLoadMatrixd(double[] aColumnMajorMatrix) {
    matrices[matrixIndex(matrixMode, activeTexture)] = aColumnMajorMatrix.clone();
  }

  public void glMultMatrixd(double[] aColumnMajorMatrix) {
    int index = matrixIndex(matrixMode, activeTexture);
    double[] a = matrices[index];
    double[] result = new double[16];
    for (int c = 0; c < 4; c++) {
      for (int r = 0; r < 4; r++) {
        for (int k = 0; k < 4; k++) {
          result[c * 4 + r] += a[k * 4 + r] * aColumnMajorMatrix[c * 4 + k];
        }
      }
    }
    matrices[index] = result;
  }

  public void glGenTextures(int aCount, int[] aTexturesSFCT) {
    for (int i = 0; i < aCount; i++) {
      aTexturesSFCT[i] = nextName++;
      textureNames.add(aTexturesSFCT[i]);
    }
  }

  public void glDeleteTextures(int aCount, int[] aTextures) {
    for (int i = 0; i < aCount; i++) {
      textureNames.remove(aTextures[i]);
      textures.remove(aTextures[i]);
    }
  }

  public void glActiveTexture(int aTextureUnit) {
    activeTexture = aTextureUnit - GL_TEXTURE0;
  }

  public void glClientActiveTexture(int aTextureUnit) {
    clientActiveTexture = aTextureUnit - GL_TEXTURE0;
  }

  public void glBindTexture(int aTarget, int aTexture) {
    boundTextures[activeTexture] = aTexture;
  }

  public void glTexParameteri(int aTarget, int aName, int aValue) {
  }

  public void glTexParameterf(int aTarget, int aName, float aValue) {
  }

  public void glTexEnvi(int aTarget, int aName, int aValue) {
    texEnv.put(activeTexture + ":" + aName, aValue);
  }

  public void glTexImage2D(int aTarget, int aLevel, int aInternalFormat, int aWidth, int aHeight, int aBorder,
                           int aFormat, int aType, ILcdGLBuffer aPixels) {
    // The mipmap level is ignored, so uploading level 1 overwrites the texture's entry with the
    // smaller image.
    upload(new Texture(boundTextures[activeTexture], aWidth, aHeight, aInternalFormat, aFormat, aType, copy(aPixels.getBuffer(), false)));
  }

  public void glTexSubImage2D(int aTarget, int aLevel, int aXOffset, int aYOffset, int aWidth, int aHeight,
                              int aFormat, int aType, ILcdGLBuffer aPixels) {
    // Offsets are ignored: the sub-image replaces the recorded texture at its own size (a 16x16
    // update of a 256x256 texture leaves a 16x16 entry), unlike OpenGL, which updates only that
    // region.
    Texture old = textures.get(boundTextures[activeTexture]);
    upload(new Texture(boundTextures[activeTexture], aWidth, aHeight, old == null ? aFormat : old.internalFormat, aFormat, aType, copy(aPixels.getBuffer(), false)));
  }

  private void upload(Texture aTexture) {
    textures.put(aTexture.id, aTexture);
    uploads.add(aTexture);
  }

  public void glGenBuffersARB(int aCount, int[] aBuffersSFCT) {
    for (int i = 0; i < aCount; i++) {
      aBuffersSFCT[i] = nextName++;
      bufferNames.add(aBuffersSFCT[i]);
    }
  }

  public void glDeleteBuffersARB(int aCount, int[] aBuffers) {
    for (int i = 0; i < aCount; i++) {
      bufferNames.remove(aBuffers[i]);
      bufferData.remove(aBuffers[i]);
    }
  }

  public void glBindBufferARB(int aTarget, int aBuffer) {
    boundBuffers.put(aTarget, aBuffer);
  }

  public void glBufferDataARB(int aTarget, int aSizeInBytes, ILcdGLBuffer aData, int aUsage) {
    bufferData.put(boundBuffers.get(aTarget), copy(aData.getBuffer(), true));
  }

  public void glBufferSubDataARB(int aTarget, int aOffsetInBytes, int aSizeInBytes, ILcdGLBuffer aData) {
    Buffer target = bufferData.get(boundBuffers.get(aTarget));
    Buffer source = copy(aData.getBuffer(), true);
    if (target instanceof FloatBuffer) {
      ((FloatBuffer) target).position(aOffsetInBytes / 4);
      ((FloatBuffer) target).put((FloatBuffer) source).rewind();
    } else if (target instanceof IntBuffer) {
      ((IntBuffer) target).position(aOffsetInBytes / 4);
      ((IntBuffer) target).put((IntBuffer) source).rewind();
    } else {
      ((ByteBuffer) target).position(aOffsetInBytes);
      ((ByteBuffer) target).put((ByteBuffer) source).rewind();
    }
  }

  public void glInterleavedArrays(int aFormat, int aStride, ILcdGLBuffer aPointer) {
    vertexFormat = aFormat;
    // The vertex data are copied now, ignoring the stride, so later writes to a client buffer are
    // missed; OpenGL reads client arrays at draw time.
    vertices = floats(aPointer != null ? aPointer.getBuffer() : boundBufferData(GL_ARRAY_BUFFER));
  }

  public void glTexCoordPointer(int aSize, int aType, int aStride, ILcdGLBuffer aPointer) {
    texCoords[clientActiveTexture] = floats(aPointer.getBuffer());
  }

  public void glDrawElements(int aMode, int aCount, int aType, ILcdGLBuffer aIndices) {
    // The index type is ignored and indices are always read as ints, so a short or byte buffer
    // throws ClassCastException.
    IntBuffer source = (IntBuffer) (aIndices != null ? aIndices.getBuffer() : boundBufferData(GL_ELEMENT_ARRAY_BUFFER));
    int[] indices = new int[aCount];
    for (int i = 0; i < aCount; i++) {
      indices[i] = source.get(source.position() + i);
    }
    drawCalls.add(new DrawCall(this, aMode, aCount, indices, vertexFormat, vertices));
  }

  public void glBegin(int aMode) {
    beginMode = aMode;
    immediateVertices.clear();
  }

  public void glVertex3d(double aX, double aY, double aZ) {
    immediateVertices.add((float) aX);
    immediateVertices.add((float) aY);
    immediateVertices.add((float) aZ);
  }

  public void glEnd() {
    float[] points = new float[immediateVertices.size()];
    for (int i = 0; i < points.length; i++) {
      points[i] = immediateVertices.get(i);
    }
    drawCalls.add(new DrawCall(this, beginMode, points.length / 3, null, GL_V3F, points));
    beginMode = -1;
  }

  public void glReadPixels(int aX, int aY, int aWidth, int aHeight, int aFormat, int aType, float[] aPixelsSFCT) {
    // Format and type are ignored: width times height values of 1.0 are written, while OpenGL
    // writes framebuffer content, with several values per pixel for colour formats.
    Arrays.fill(aPixelsSFCT, 0, aWidth * aHeight, 1f);
  }

  public int glCreateShaderObjectARB(int aType) {
    return nextName++;
  }

  /**
   * Sources are neither stored nor compiled, so any shader later reports success.
   */
  public void glShaderSourceARB(int aShader, int aCount, String[] aSources, int[] aLengths) {
  }

  public void glCompileShaderARB(int aShader) {
  }

  public int glCreateProgramObjectARB() {
    return nextName++;
  }

  public void glAttachObjectARB(int aProgram, int aShader) {
  }

  public void glLinkProgramARB(int aProgram) {
  }

  public void glUseProgramObjectARB(int aProgram) {
  }

  /** Compile and link status (35713, 35714) are 1; the info log length (35716) is 0. */
  public void glGetObjectParameterivARB(int aObject, int aName, int[] aParamsSFCT) {
    aParamsSFCT[0] = aName == 35713 || aName == 35714 ? 1 : 0;
  }

  public void glGetInfoLogARB(int aObject, int aMaxLength, int[] aLengthSFCT, byte[] aInfoLogSFCT) {
    aLengthSFCT[0] = 0;
  }

  public int glGetUniformLocationARB(int aProgram, String aName) {
    // Any name gives location 0, where OpenGL gives -1 for a name that is not an active uniform.
    return 0;
  }

  private int matrixIndex(int aMode, int aTextureUnit) {
    return aMode == GL_MODELVIEW ? 0 : aMode == GL_PROJECTION ? 1 : 2 + aTextureUnit;
  }

  private Buffer boundBufferData(int aTarget) {
    Integer name = boundBuffers.get(aTarget);
    return name == null ? null : bufferData.get(name);
  }

  private static double[] identity() {
    return new double[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
  }

  private static float[] floats(Buffer aBuffer) {
    if (aBuffer == null) {
      return new float[0];
    }
    FloatBuffer source = ((FloatBuffer) aBuffer).duplicate();
    float[] result = new float[source.remaining()];
    source.get(result);
    return result;
  }

  /** Copies the remaining content (or, with aWhole, all of it) into a new buffer of the same kind. */
  private static Buffer copy(Buffer aBuffer, boolean aWhole) {
    Buffer source = aBuffer.duplicate();
    if (aWhole) {
      source.rewind();
    }
    if (source instanceof FloatBuffer) {
      return FloatBuffer.allocate(source.remaining()).put((FloatBuffer) source).rewind();
    } else if (source instanceof IntBuffer) {
      return IntBuffer.allocate(source.remaining()).put((IntBuffer) source).rewind();
    }
    return ByteBuffer.allocate(source.remaining()).put((ByteBuffer) source).rewind();
  }
}
