// A plain stand-in of the GL host's view API, written for this project.
package com.luciad.view;

/**
 * A reference whose coordinates are the XYZ world coordinates of a view.
 */
public interface ILcdXYZWorldReference {
}
