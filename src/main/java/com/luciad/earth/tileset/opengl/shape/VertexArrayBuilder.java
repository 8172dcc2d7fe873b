/*
 * Collects path points into a vertex list and a matching index list, then packs them into a
 * TLcdEarthIndexedVertexArray. In polygon mode each point becomes one vertex with its own index,
 * and endContour removes any contour of fewer than three points. In line mode each segment adds
 * its two end points as a separate vertex pair, so inner points are stored twice. toVertexArray
 * turns the vertices into floats relative to a coordinate origin and computes their bounds.
 */
package com.luciad.earth.tileset.opengl.shape;

import com.luciad.earth.tileset.datatype.TLcdEarthIndexedVertexArray;
import com.luciad.shape.ILcdPoint;
import com.luciad.shape.shape3D.ILcd3DEditableBounds;
import com.luciad.shape.shape3D.TLcdXYZBounds;
import com.luciad.shape.shape3D.TLcdXYZPoint;
import com.luciad.util.collections.TLcdIntArrayList;
import com.luciad.view.opengl.ALcdGLGeneralPathTraverser;
import com.luciad.view.opengl.binding.ILcdGL;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

class VertexArrayBuilder extends ALcdGLGeneralPathTraverser {

  private final boolean asPolygon;
  private boolean atContourStart;
  private ILcdPoint previousPoint;
  /**
   * Counts the addPoint calls of the current contour so endContour knows how many entries to
   * remove.
   */
  private int contourPointCount;
  private ArrayList<ILcdPoint> vertices;
  private TLcdIntArrayList indices;

  public VertexArrayBuilder(boolean asPolygon) {
    this.asPolygon = asPolygon;
    vertices = new ArrayList<ILcdPoint>();
    indices = new TLcdIntArrayList();
    atContourStart = true;
  }

  public TLcdEarthIndexedVertexArray toVertexArray(TLcdXYZPoint aCoordOrigin) {
    // Returns null when no contour produced any vertex.
    if (indices.isEmpty() || vertices.isEmpty()) {
      return null;
    }

    TLcdEarthIndexedVertexArray va = new TLcdEarthIndexedVertexArray();
    if (asPolygon) {
      va.setPrimitiveType(9);
    } else {
      va.setPrimitiveType(1);
    }
    va.setCoordinateOrigin(aCoordOrigin);
    va.setIndices(IntBuffer.wrap(indices.toIntArray()));

    // Set total bounds
    ILcd3DEditableBounds bounds = new TLcdXYZBounds();
    // Starting as a zero-size box at the first vertex and growing over all vertices gives the
    // tightest box around them.
    bounds.move3D(vertices.get(0));
    bounds.setWidth(0);
    bounds.setHeight(0);
    bounds.setDepth(0);

    // Make and fill the vertex FloatBuffer
    va.setVertexFormat(ILcdGL.GL_V3F);
    // The origin is subtracted in double before the cast to float, which keeps precision for large
    // coordinates. For example, x 4000000.25 with origin x 4000000 is stored as 0.25.
    va.setVertices(FloatBuffer.allocate(vertices.size() * 3));
    for (ILcdPoint currPt : vertices) {
      va.getVertices().put((float) (currPt.getX() - aCoordOrigin.getX()));
      va.getVertices().put((float) (currPt.getY() - aCoordOrigin.getY()));
      va.getVertices().put((float) (currPt.getZ() - aCoordOrigin.getZ()));
      // Get bounds
      bounds.setToIncludePoint3D(currPt);
    }
    va.setBounds(bounds);
    return va;
  }

  protected void beginContour() {
    atContourStart = true;
    contourPointCount = 0;
  }

  protected void endContour() {
    // A polygon contour with fewer than three points cannot be triangulated, so its vertices and
    // their indices are dropped again.
    if (asPolygon && contourPointCount < 3) {
      // check if at least three vertices are added in order to triangulate
      for (int i = 0; i != contourPointCount; i++) {
        // Polygon mode adds exactly one vertex and one index per point, so removing
        // contourPointCount trailing entries from both lists undoes exactly this contour.
        vertices.remove(vertices.size() - 1);
        indices.removeIntAt(indices.size() - 1);
      }
    }
  }

  protected void addPoint(double x, double y, double z) {
    TLcdXYZPoint currPt = new TLcdXYZPoint(x, y, z);
    // Equals the position the next added vertex will take, because indices and vertices always
    // grow together.
    int nextVertIndex = vertices.size();
    if (asPolygon) {
      indices.addInt(nextVertIndex);
      vertices.add(currPt);
    } else {
      // we need to have 2 vertices per segment
      if (!atContourStart) {
        // Example: a line contour A, B, C adds the vertices A, B, B, C with the indices 0, 1, 2,
        // 3.
        indices.addInt(nextVertIndex);
        indices.addInt(nextVertIndex + 1);
        vertices.add(previousPoint);
        vertices.add(currPt);
      }
      previousPoint = currPt;
      atContourStart = false;
    }
    contourPointCount++;
  }

  /**
   * @return the next index reference to a vertex
   */
  public int getNextIndex() {
    // Indices and vertices grow in lockstep in both modes, so this also equals the current vertex
    // count.
    return indices.size();
  }
}
