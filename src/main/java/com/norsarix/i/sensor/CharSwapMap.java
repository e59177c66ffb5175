package com.norsarix.i.sensor;

import java.util.ArrayList;

/**
 * Maps encoded characters to the characters shown to the user, along with the language identifiers
 * the map applies to.
 */
public class CharSwapMap {

	//-- Data store
	private final androidx.collection.ArrayMap<Character, Character> swaps;

	private ArrayList<Integer> languages;


	//-- Constructors

	/**
	 * Constructor to create a new object
	 */
	public CharSwapMap() {

		this.swaps = new androidx.collection.ArrayMap<>();
		this.languages = new ArrayList<>();

	}


	//-- Public methods

	/**
	 * setLanguages - Set the languages
	 *
	 * @param lan Integer array of language identifiers
	 */
	public void setLanguages(ArrayList<Integer> lan) {

		// Keeps the caller's list itself, so later changes made by the caller show up here.
		languages = lan;

	}

	/**
	 * addSwap - Add a mapping from an encoded character to a displayed character
	 *
	 * @param source Encoded character
	 * @param target Character displayed to user
	 */
	public void addSwap(Character source, Character target) {

		swaps.put(source, target);

	}


	//-- Properties

	public ArrayList<Integer> getLanguages() {

		return languages;

	}

	public androidx.collection.ArrayMap<Character, Character> getSwaps() {

		return swaps;

	}


	/**
	 * describe - Describes the current group object
	 *
	 * @return A string showing the current swaps for the groups languages
	 */
	public String describe() {

		final StringBuilder sb;
		final String line = "\n";

		//-- Initialise vars
		sb = new StringBuilder();

		// Output is a title line, then one line of space-separated languages, then one "source =>
		// target" line per swap.
		sb.append("Char Swap Map").append(line).append("Languages: ");
		for (int i = 0; i < languages.size(); i++) {
			sb.append(languages.get(i)).append(" ");
		}
		sb.append(line);
		for (int i = 0; i < swaps.size(); i++) {
			sb.append(swaps.keyAt(i))
				.append(" => ")
				.append(swaps.valueAt(i))
				.append(line);
		}
		return sb.toString();

	}


}
