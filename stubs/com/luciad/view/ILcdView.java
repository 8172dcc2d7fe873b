// A plain stand-in of the GL host's view API, written for this project.
package com.luciad.view;

/** A view that displays layers. */
public interface ILcdView {
}
