/*
 * Declares an empty callback type that SlideActivity passes to SlideTouchListener; it has no
 * methods to implement.
 */
package com.norsarix.slide;

interface SlideCallback {
}
