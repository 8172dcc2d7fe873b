/*
 * Draws indexed vertex arrays from vector tiles, first filled and then as outlines, each with its
 * own style. paint optionally places a camera relative to the array's coordinate origin, binds the
 * interleaved vertex data, runs the fill and outline passes and then restores the view camera and
 * GL attributes. Both passes go through drawVertexArray, which either draws each mapped domain
 * object with its own style setup or draws the whole array with one style. Fill defaults to a
 * white color style and outline to a black one, and both passes are on by default. The camera and
 * point fields are reused by every paint call instead of being created per call.
 */
package com.luciad.earth.view.opengl.vector;

import com.luciad.earth.tileset.datatype.TLcdEarthIndexedVertexArray;
import com.luciad.earth.tileset.datatype.TLcdEarthObjectMappedIndexedVertexArray;
import com.luciad.shape.ILcdBounds;
import com.luciad.shape.shape3D.ILcd3DEditableBounds;
import com.luciad.shape.shape3D.ILcd3DEditablePoint;
import com.luciad.shape.shape3D.TLcdXYZPoint;
import com.luciad.util.TLcdNoBoundsException;
import com.luciad.view.opengl.ILcdGLCamera;
import com.luciad.view.opengl.ILcdGLContext;
import com.luciad.view.opengl.ILcdGLFillStyleCapable;
import com.luciad.view.opengl.ILcdGLOutlineStyleCapable;
import com.luciad.view.opengl.TLcdGLCamera;
import com.luciad.view.opengl.binding.ALcdGLBinding;
import com.luciad.view.opengl.binding.ILcdGL;
import com.luciad.view.opengl.binding.ILcdGLDrawable;
import com.luciad.view.opengl.binding.ILcdGLIntBuffer;
import com.luciad.view.opengl.painter.ILcdGLFillCapable;
import com.luciad.view.opengl.painter.ILcdGLOutlineCapable;
import com.luciad.view.opengl.painter.ILcdGLPaintMode;
import com.luciad.view.opengl.painter.ILcdGLPainter;
import com.luciad.view.opengl.style.ILcdGLStyle;
import com.luciad.view.opengl.style.ILcdGLStyleMode;
import com.luciad.view.opengl.style.TLcdGLColorStyle;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Painter for a {@link com.luciad.earth.tileset.datatype.TLcdEarthIndexedVertexArray} or
 * {@link com.luciad.earth.tileset.datatype.TLcdEarthObjectMappedIndexedVertexArray}.
 */
public class TLcdEarthGLVertexArrayPainter
    implements ILcdGLFillStyleCapable, ILcdGLOutlineStyleCapable, ILcdGLFillCapable,
               ILcdGLOutlineCapable, ILcdGLPainter {

  private boolean paintFill = true;
  private boolean fPaintOutline = true;
  /**
   * Scratch objects for the origin-relative camera; they are overwritten on each paint whose array
   * has a coordinate origin.
   */
  private TLcdGLCamera camera = new TLcdGLCamera();
  private TLcdXYZPoint eyePoint = new TLcdXYZPoint();
  private TLcdXYZPoint referencePoint = new TLcdXYZPoint();
  private PropertyChangeSupport fPropertyChangeSupport = new PropertyChangeSupport( this );
  private ILcdGLStyle fillStyle = new TLcdGLColorStyle( Color.white );
  private ILcdGLStyle outlineStyle = new TLcdGLColorStyle( Color.black );

  /**
   * When true, object-mapped arrays are styled per domain object; when false they are drawn like
   * plain arrays with one style.
   */
  private boolean useObjectMappedVertexArrays = true;

  public void addPropertyChangeListener(PropertyChangeListener aPropertyChangeListener) {
    fPropertyChangeSupport.addPropertyChangeListener(aPropertyChangeListener);
  }

  public void removePropertyChangeListener(PropertyChangeListener aPropertyChangeListener) {
    fPropertyChangeSupport.removePropertyChangeListener(aPropertyChangeListener);
  }

  public boolean isUseObjectMappedVertexArrays() {
    return useObjectMappedVertexArrays;
  }

  public void setUseObjectMappedVertexArrays( boolean aUseObjectMappedVA ) {
    useObjectMappedVertexArrays = aUseObjectMappedVA;
  }

  public void anchorPointSFCT( ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aPaintMode, ILcdGLContext aContext, ILcd3DEditablePoint aPointSFCT ) throws TLcdNoBoundsException {
    TLcdEarthIndexedVertexArray va = (TLcdEarthIndexedVertexArray) aObject;
    // The anchor is the focus point of the array's bounds; any object that is not a
    // TLcdEarthIndexedVertexArray fails the cast with a ClassCastException.
    aPointSFCT.move3D( va.getBounds().getFocusPoint() );
  }

  public void boundsSFCT( ILcdGLDrawable aGLDrawable, Object aObject, ILcdGLPaintMode aPaintMode, ILcdGLContext aContext, ILcd3DEditableBounds aBoundsSFCT ) throws TLcdNoBoundsException {
    TLcdEarthIndexedVertexArray va = (TLcdEarthIndexedVertexArray) aObject;
    ILcdBounds b = va.getBounds();
    // Copies the array's bounds location and its three dimensions into the given bounds.
    aBoundsSFCT.move3D( b.getLocation() );
    aBoundsSFCT.setWidth( b.getWidth() );
    aBoundsSFCT.setHeight( b.getHeight() );
    aBoundsSFCT.setDepth( b.getDepth() );
  }


  /**
   * Overrides paint.
   *
   * @param aGLDrawable Drawable to paint on.
   * @param aObject     Object to paint.
   * @param aMode       Paint mode in which to paint.
   * @param aContext    Context in which to paint.
   */
  @Override
  public void paint(ILcdGLDrawable aGLDrawable,
                    Object aObject,
                    ILcdGLPaintMode aMode,
                    ILcdGLContext aContext) {

    TLcdEarthIndexedVertexArray va = (TLcdEarthIndexedVertexArray) aObject;
    ILcdGL gl = aGLDrawable.getGL();

    // Saves all server-side attributes so the polygon mode, color material and style changes below
    // are undone by glPopAttrib at the end.
    gl.glPushAttrib( ILcdGL.GL_ALL_ATTRIB_BITS );

    // Vertices are stored relative to the coordinate origin, so the eye and reference points are
    // moved by minus that origin. Example: eye (1000, 2000, 3000) with origin (1000, 2000, 0)
    // gives camera eye (0, 0, 3000).
    if ( va.getCoordinateOrigin() != null ) {
      // Set up a camera relative to the vertex array's coordinate origin
      ILcdGLCamera c = aContext.getView().getCamera();
      eyePoint.move3D(c.getEyePoint());
      referencePoint.move3D(c.getReferencePoint());

      // Collecting changes lets all setters below be applied together by applyCollectedChanges.
      camera.setCollectChanges(true);
      camera.setEyePoint
          (
              eyePoint.getX() - va.getCoordinateOrigin().getX(),
              eyePoint.getY() - va.getCoordinateOrigin().getY(),
              eyePoint.getZ() - va.getCoordinateOrigin().getZ()
          );
      camera.setReferencePoint
          (
              referencePoint.getX() - va.getCoordinateOrigin().getX(),
              referencePoint.getY() - va.getCoordinateOrigin().getY(),
              referencePoint.getZ() - va.getCoordinateOrigin().getZ()
          );

      camera.setUpVector(c.getUpVector());
      camera.setAltitudeExaggerationFactor(c.getAltitudeExaggerationFactor());
      camera.setNear(c.getNear());
      camera.setFar(c.getFar());
      camera.setFov(c.getFov());
      // Only the aspect ratio matters, so it is encoded as width over a height of 1000; an aspect
      // ratio of 1.5 gives 1500 by 1000, and truncation to int keeps three decimals.
      camera.setWidth((int) (c.getAspectRatio() * 1000));
      camera.setHeight(1000);
      camera.applyCollectedChanges();
      camera.setCollectChanges(false);
      camera.applyCamera(aGLDrawable);
    }

    // Puts the vertex buffer back at its start before it is wrapped and passed to OpenGL.
    va.getVertices().rewind();

    // A stride of 0 means the vertices are tightly packed in the array's vertex format;
    // glInterleavedArrays also enables the client arrays (colors, normals) that the format
    // contains.
    gl.glInterleavedArrays(va.getVertexFormat(),
                           0,
                           ALcdGLBinding.getInstance().getBufferFactory().wrap( va.getVertices() ));

    // Fill is drawn before the outline, and both use the arrays bound above.
    if( paintFill ) {
      paintFill( aGLDrawable, aObject, aMode, aContext, va );
    }

    if( fPaintOutline ) {
      paintOutline( aGLDrawable, aObject, aMode, aContext, va );
    }

    // Restore the view's camera
    if ( va.getCoordinateOrigin() != null ) {
      // Only needed when the relative camera replaced the view's camera above.
      aContext.getView().getCamera().applyCamera(aGLDrawable);
    }

    gl.glPopAttrib();
  }

  private void drawVertexArray( ILcdGLDrawable aGLDrawable,
                               Object aObject,
                               ILcdGLPaintMode aMode,
                               ILcdGLContext aContext,
                               TLcdEarthIndexedVertexArray aVertexArray,
                               ILcdGLStyle aStyle,
                               ILcdGLStyleMode aStyleMode
  ) {
    ILcdGL gl = aGLDrawable.getGL();

    // With color material on, colors set by a style also set the ambient and diffuse material, so
    // lit geometry takes the style's color.
    gl.glEnable( ILcdGL.GL_COLOR_MATERIAL );
    gl.glColorMaterial( ILcdGL.GL_FRONT_AND_BACK, ILcdGL.GL_AMBIENT_AND_DIFFUSE );

    // One index buffer is wrapped per pass; the mapped branch moves its position to each object's
    // range.
    ILcdGLIntBuffer buffer = ALcdGLBinding.getInstance().getBufferFactory().wrap(aVertexArray.getIndices() );
    // Per-object drawing happens only when enabled and the array carries an object mapping; this
    // branch leaves the client color array as glInterleavedArrays set it.
    if ( useObjectMappedVertexArrays && aVertexArray instanceof TLcdEarthObjectMappedIndexedVertexArray ) {
      TLcdEarthObjectMappedIndexedVertexArray map = (TLcdEarthObjectMappedIndexedVertexArray) aVertexArray;
      for ( int i = 0; i < map.getObjectCount(); i++ ) {
        Object domainObject = map.getObject( i );
        aStyle.setUp( aGLDrawable, domainObject, aMode, aStyleMode, aContext );
        // The end offset is inclusive: start 10 and end 19 set the position to 10 and draw 19 - 10
        // + 1 = 10 indices.
        int start = map.getObjectStartOffset( i );
        int end = map.getObjectEndOffset( i );
        buffer.position( start );
        gl.glDrawElements( aVertexArray.getPrimitiveType(), end - start + 1, ILcdGL.GL_UNSIGNED_INT, buffer );
        // Each object's style is cleaned up before the next object's is set up.
        aStyle.cleanUp( aGLDrawable, domainObject, aMode, aStyleMode, aContext );
      }
    }
    else {
      // The whole index buffer is drawn from its start, its capacity giving the index count.
      buffer.rewind();
      aStyle.setUp( aGLDrawable, aObject, aMode, aStyleMode, aContext );
      // The whole array is drawn with one style, so per-vertex colors are disabled
      gl.glDisableClientState(ILcdGL.GL_COLOR_ARRAY);
      gl.glDrawElements( aVertexArray.getPrimitiveType(), buffer.capacity(), ILcdGL.GL_UNSIGNED_INT, buffer );
      aStyle.cleanUp( aGLDrawable, aObject, aMode, aStyleMode, aContext );
    }
  }

  /**
   * Paints the outline for a vertex array.
   *
   * @param aGLDrawable    Drawable to paint on
   * @param aObject        Object to paint
   * @param aMode          Paint mode in which to paint
   * @param aContext       Context in which to paint.
   * @param aVertexArray   Vertex array to paint the outline for
   */
  protected void paintOutline( ILcdGLDrawable aGLDrawable,
                               Object aObject,
                               ILcdGLPaintMode aMode,
                               ILcdGLContext aContext,
                               TLcdEarthIndexedVertexArray aVertexArray ) {
    ILcdGL gl = aGLDrawable.getGL();
    // Line polygon mode draws the same primitives as edges only, styled by outlineStyle in an
    // outline-only mode.
    gl.glPolygonMode( ILcdGL.GL_FRONT_AND_BACK, ILcdGL.GL_LINE );
    drawVertexArray( aGLDrawable, aObject, aMode, aContext, aVertexArray, outlineStyle, FillOutlineStyleMode.forFillAndOutline(false, true) );
  }


  /**
   * Paints the fill for a vertex array.
   *
   * @param aGLDrawable    Drawable to paint on
   * @param aObject        Object to paint
   * @param aMode          Paint mode in which to paint
   * @param aContext       Context in which to paint.
   * @param aVertexArray   Vertex array to paint the fill for
   */
  protected void paintFill( ILcdGLDrawable aGLDrawable,
                            Object aObject,
                            ILcdGLPaintMode aMode,
                            ILcdGLContext aContext,
                            TLcdEarthIndexedVertexArray aVertexArray ) {
    ILcdGL gl = aGLDrawable.getGL();
    // Fill polygon mode draws solid primitives, styled by fillStyle in a fill-only mode.
    gl.glPolygonMode( ILcdGL.GL_FRONT_AND_BACK, ILcdGL.GL_FILL );
    drawVertexArray(aGLDrawable, aObject, aMode, aContext, aVertexArray, fillStyle, FillOutlineStyleMode.forFillAndOutline(true, false) );
  }

  private void firePropertyChange(String propertyName, boolean oldValue, boolean newValue)  {
    fPropertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
  }

  @Override
  public boolean isPaintFillSupported() {
    // Always true, so TLcdEarthGLVectorPainter switches this painter's fill and outline flags
    // before each of its passes.
    return true;
  }

  @Override
  public boolean isPaintOutlineSupported() {
    return true;
  }

  public boolean isPaintFill() {
    return paintFill;
  }

  @Override
  public void setPaintFill( boolean aPaintFill ) {
    boolean oldPF = paintFill;
    paintFill = aPaintFill;
    // PropertyChangeSupport fires no event when the old and new values are equal.
    firePropertyChange( "paintFill", oldPF, paintFill );
  }

  public boolean isPaintOutline() {
    return fPaintOutline;
  }

  @Override
  public void setPaintOutline( boolean aPaintOutline ) {
    boolean oldPO = fPaintOutline;
    fPaintOutline = aPaintOutline;
    firePropertyChange( "paintOutline", oldPO, fPaintOutline );
  }

  public ILcdGLStyle getFillStyle() {
    return fillStyle;
  }

  public ILcdGLStyle getOutlineStyle() {
    return outlineStyle;
  }

  /**
   * Unlike the fill and outline flags, style changes fire no property change event; the new style
   * is used from the next paint on.
   */
  public void setFillStyle( ILcdGLStyle aFillStyle ) {
    this.fillStyle = aFillStyle;
  }

  public void setOutlineStyle( ILcdGLStyle aOutlineStyle ) {
    this.outlineStyle = aOutlineStyle;
  }
}
