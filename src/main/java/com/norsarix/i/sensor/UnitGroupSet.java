package com.norsarix.i.sensor;

import java.util.ArrayList;

public class UnitGroupSet {


	private ArrayList<UnitGroup> groups;


	public UnitGroupSet(ArrayList<UnitGroup> groups) {

		this.groups = groups;

	}


	/**
	 * parse -- Convert a text description of the three unit groups
	 *
	 * @param	data	Buffer of text data
	 * @param	temps	List of suported codes for temperture
	 * @param	press	List of suported codes for pressure
	 * @param	concern	List of suported codes for concentration
	 *
	 * @return	A new instance of UnitGroupSet based on the parsed data, or null if the text is malformed
	 */
	public static UnitGroupSet parse(String data, ArrayList<String> temps, ArrayList<String> press,
									 ArrayList<String> concern) {

		// Braces are stripped first, so "{a;1},{b;2},{c;3}" and "a;1,b;2,c;3" parse the same way.
		String line = data.replace("{", "").replace("}", "");
		String[] bits = line.split(",");
		String[] sub;
		ArrayList<UnitGroup> items;
		UnitGroup next;

		items = new ArrayList<>();
		// Needs exactly three "symbol;index" groups, in the order temperature, pressure,
		// concentration. Any other shape returns null, but a non-numeric index throws
		// NumberFormatException.
		if (bits.length == 3) {
			sub = bits[0].split(";");
			if (sub.length != 2) {
				return null;
			}
			else {
				next = new UnitGroup(sub[0], Integer.parseInt(sub[1].trim()), temps);
				items.add(next);
				sub = bits[1].split(";");
				if (sub.length != 2) {
					return null;
				}
				else {
					next = new UnitGroup(sub[0], Integer.parseInt(sub[1].trim()), press);
					items.add(next);
					sub = bits[2].split(";");
					if (sub.length != 2) {
						return null;
					}
					else {
						next = new UnitGroup(sub[0], Integer.parseInt(sub[1].trim()), concern);
						items.add(next);
						return new UnitGroupSet(items);
					}
				}
			}
		}
		else {
			return null;
		}
	}


	/**
	 * indexOfUnit -- Find the index of a specific value
	 *
	 * @param	code	Group code (1, 2, 3)
	 * @param	item	Code to search for in group
	 *
	 * @return	Returns the index if found, otherwise -1 (If code is unrecognised)
	 */
	public Integer indexOfUnit(Integer code, String item) {

		UnitGroup group;

		// Codes are 1-based. An unknown code also returns -1, so it cannot be told apart from an
		// item that was not found.
		switch (code) {
			case 1:
				group = groups.get(0);
				break;
			case 2:
				group = groups.get(1);
				break;
			case 3:
				group = groups.get(2);
				break;
			default:
				group = null;
		}
		if (group != null) {
			return group.items.indexOf(item);
		}
		else {
			return -1;
		}
	}


}
