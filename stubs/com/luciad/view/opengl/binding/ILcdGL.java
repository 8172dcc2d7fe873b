// A plain stand-in of the GL host's OpenGL binding, written for this project.
package com.luciad.view.opengl.binding;

/**
 * The OpenGL calls the library makes, with the OpenGL enumerants it uses.
 */
public interface ILcdGL {
  int GL_TRUE = 1;
  int GL_ADD = 0x0104;
  int GL_SRC_COLOR = 0x0300;
  int GL_SRC_ALPHA = 0x0302;
  int GL_ONE_MINUS_SRC_ALPHA = 0x0303;
  int GL_FRONT_AND_BACK = 0x0408;
  int GL_CULL_FACE = 0x0B44;
  int GL_LIGHTING = 0x0B50;
  int GL_COLOR_MATERIAL = 0x0B57;
  int GL_FOG = 0x0B60;
  int GL_BLEND = 0x0BE2;
  int GL_TEXTURE_2D = 0x0DE1;
  int GL_UNSIGNED_INT = 0x1405;
  int GL_FLOAT = 0x1406;
  int GL_AMBIENT_AND_DIFFUSE = 0x1602;
  int GL_MODELVIEW = 0x1700;
  int GL_PROJECTION = 0x1701;
  int GL_TEXTURE = 0x1702;
  int GL_RGB = 0x1907;
  int GL_RGBA = 0x1908;
  int GL_LINE = 0x1B01;
  int GL_FILL = 0x1B02;
  int GL_MODULATE = 0x2100;
  int GL_TEXTURE_ENV_MODE = 0x2200;
  int GL_TEXTURE_ENV = 0x2300;
  int GL_LINEAR = 0x2601;
  int GL_LINEAR_MIPMAP_LINEAR = 0x2703;
  int GL_TEXTURE_MAG_FILTER = 0x2800;
  int GL_TEXTURE_MIN_FILTER = 0x2801;
  int GL_TEXTURE_WRAP_S = 0x2802;
  int GL_TEXTURE_WRAP_T = 0x2803;
  int GL_V3F = 0x2A21;
  int GL_POLYGON_OFFSET_FILL = 0x8037;
  int GL_RGB8 = 0x8051;
  int GL_RGBA8 = 0x8058;
  int GL_COLOR_ARRAY = 0x8076;
  int GL_TEXTURE_COORD_ARRAY = 0x8078;
  int GL_CLAMP_TO_EDGE = 0x812F;
  int GL_GENERATE_MIPMAP = 0x8191;
  int GL_TEXTURE0 = 0x84C0;
  int GL_TEXTURE1 = 0x84C1;
  int GL_TEXTURE2 = 0x84C2;
  int GL_TEXTURE3 = 0x84C3;
  int GL_COMBINE = 0x8570;
  int GL_COMBINE_RGB = 0x8571;
  int GL_COMBINE_ALPHA = 0x8572;
  int GL_PRIMARY_COLOR = 0x8577;
  int GL_PREVIOUS = 0x8578;
  int GL_SOURCE0_RGB = 0x8580;
  int GL_SOURCE1_RGB = 0x8581;
  int GL_SOURCE0_ALPHA = 0x8588;
  int GL_SOURCE1_ALPHA = 0x8589;
  int GL_OPERAND0_RGB = 0x8590;
  int GL_OPERAND1_RGB = 0x8591;
  int GL_OPERAND0_ALPHA = 0x8598;
  int GL_OPERAND1_ALPHA = 0x8599;
  int GL_ARRAY_BUFFER = 0x8892;
  int GL_ELEMENT_ARRAY_BUFFER = 0x8893;
  int GL_DYNAMIC_DRAW = 0x88E8;
  int GL_ALL_ATTRIB_BITS = 0x000FFFFF;

  boolean isExtensionAvailable(String aExtension);

  void glEnable(int aCapability);

  void glDisable(int aCapability);

  boolean glIsEnabled(int aCapability);

  void glEnableClientState(int aArray);

  void glDisableClientState(int aArray);

  void glPushAttrib(int aMask);

  void glPopAttrib();

  void glPushClientAttrib(int aMask);

  void glPopClientAttrib();

  void glColor3f(float aRed, float aGreen, float aBlue);

  void glColor4f(float aRed, float aGreen, float aBlue, float aAlpha);

  void glColorMaterial(int aFace, int aMode);

  void glPolygonMode(int aFace, int aMode);

  void glPolygonOffset(float aFactor, float aUnits);

  void glBlendFunc(int aSourceFactor, int aDestinationFactor);

  void glMatrixMode(int aMode);

  void glPushMatrix();

  void glPopMatrix();

  void glLoadMatrixf(float[] aColumnMajorMatrix);

  void glLoadMatrixd(double[] aColumnMajorMatrix);

  void glMultMatrixd(double[] aColumnMajorMatrix);

  void glGenTextures(int aCount, int[] aTexturesSFCT);

  void glDeleteTextures(int aCount, int[] aTextures);

  void glActiveTexture(int aTextureUnit);

  void glClientActiveTexture(int aTextureUnit);

  void glBindTexture(int aTarget, int aTexture);

  void glTexParameteri(int aTarget, int aName, int aValue);

  void glTexParameterf(int aTarget, int aName, float aValue);

  void glTexEnvi(int aTarget, int aName, int aValue);

  void glTexImage2D(int aTarget, int aLevel, int aInternalFormat, int aWidth, int aHeight, int aBorder,
                    int aFormat, int aType, ILcdGLBuffer aPixels);

  void glTexSubImage2D(int aTarget, int aLevel, int aXOffset, int aYOffset, int aWidth, int aHeight,
                       int aFormat, int aType, ILcdGLBuffer aPixels);

  void glGenBuffersARB(int aCount, int[] aBuffersSFCT);

  void glDeleteBuffersARB(int aCount, int[] aBuffers);

  void glBindBufferARB(int aTarget, int aBuffer);

  void glBufferDataARB(int aTarget, int aSizeInBytes, ILcdGLBuffer aData, int aUsage);

  void glBufferSubDataARB(int aTarget, int aOffsetInBytes, int aSizeInBytes, ILcdGLBuffer aData);

  /** A null pointer means offset 0 in the bound array buffer. */
  void glInterleavedArrays(int aFormat, int aStride, ILcdGLBuffer aPointer);

  void glTexCoordPointer(int aSize, int aType, int aStride, ILcdGLBuffer aPointer);

  /** Reads aCount indices from aIndices' position, or from the bound element array buffer when it is null. */
  void glDrawElements(int aMode, int aCount, int aType, ILcdGLBuffer aIndices);

  void glBegin(int aMode);

  void glVertex3d(double aX, double aY, double aZ);

  void glEnd();

  void glReadPixels(int aX, int aY, int aWidth, int aHeight, int aFormat, int aType, float[] aPixelsSFCT);

  int glCreateShaderObjectARB(int aType);

  void glShaderSourceARB(int aShader, int aCount, String[] aSources, int[] aLengths);

  void glCompileShaderARB(int aShader);

  int glCreateProgramObjectARB();

  void glAttachObjectARB(int aProgram, int aShader);

  void glLinkProgramARB(int aProgram);

  void glUseProgramObjectARB(int aProgram);

  void glGetObjectParameterivARB(int aObject, int aName, int[] aParamsSFCT);

  void glGetInfoLogARB(int aObject, int aMaxLength, int[] aLengthSFCT, byte[] aInfoLogSFCT);

  int glGetUniformLocationARB(int aProgram, String aName);
}
