/*
 * Wraps one colour resource id that a picker tile is drawn from; only the id is kept.
 */
package com.norsarix.colour;

public class ColourItem {
  private int colour;


  ColourItem(int colour, String colourName) {
    this.colour = colour;
  }


  public int getColour() {
    return colour;
  }
}
