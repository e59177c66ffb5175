/*
 * Holds a list of unit codes; the constructor does not keep the symbol and index it is given.
 */
package com.norsarix.i.sensor;

import java.util.ArrayList;

class UnitGroup {


	protected ArrayList<String> items;


	public UnitGroup(String symbol, Integer index, ArrayList<String> items) {

		this.items = items;

	}


}
