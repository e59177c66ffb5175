/*
 * Holds fixed tables of integer ids, grouped into numbered int arrays, each followed by int
 * constants that give positions within that array. Nothing here runs logic or keeps state beyond
 * these static fields, which are set up once when the class is first initialized. A caller reads
 * an element by pairing an array with one of its own index constants, as in
 * STYLEABLE_1[STYLEABLE_1_INDEX_3], which yields 2130968882. The values in every array are in
 * strictly ascending order with no repeats, and an index constant is meaningful only for the array
 * whose number it shares.
 */
package app.res.ids;

/**
 * Styleable attribute arrays. Each array is followed by the indices of its
 * attributes inside that array.
 */
public final class ResourceIds {

	/**
	 * Eight ascending entries, and the constants below name all positions 0 through 7. The array
	 * is public and final, but final fixes only the reference, so any code can overwrite an
	 * element and every reader then sees the new value. Reordering, inserting or dropping an entry
	 * changes what the later positions reach, so any change to an array must be matched by its
	 * index constants.
	 */
	public static final int[] STYLEABLE_1 = new int[]{16842964, 16843919, 16844096, 2130968882, 2130968903, 2130969188,
			2130969189, 2130969755};
	/**
	 * Each index constant equals the position it names. As static final int fields with literal
	 * initializers these are compile-time constants, so javac copies their values into the classes
	 * that use them, and a change here takes effect there only after those classes are recompiled.
	 * The arrays are not constants in that sense and are read at run time.
	 */
	public static final int STYLEABLE_1_INDEX_0 = 0;
	public static final int STYLEABLE_1_INDEX_1 = 1;
	public static final int STYLEABLE_1_INDEX_2 = 2;
	public static final int STYLEABLE_1_INDEX_3 = 3;
	public static final int STYLEABLE_1_INDEX_4 = 4;
	public static final int STYLEABLE_1_INDEX_5 = 5;
	public static final int STYLEABLE_1_INDEX_6 = 6;
	public static final int STYLEABLE_1_INDEX_7 = 7;

	/**
	 * Two entries, both named.
	 */
	public static final int[] STYLEABLE_2 = new int[]{2130969186, 2130969187};
	public static final int STYLEABLE_2_INDEX_0 = 0;
	public static final int STYLEABLE_2_INDEX_1 = 1;

	/**
	 * Seven ascending entries, with positions 0 to 6 all named.
	 */
	public static final int[] STYLEABLE_3 = new int[]{2130968637, 2130968647, 2130968649, 2130968997, 2130969244,
			2130969294, 2130969959};
	public static final int STYLEABLE_3_INDEX_0 = 0;
	public static final int STYLEABLE_3_INDEX_1 = 1;
	public static final int STYLEABLE_3_INDEX_2 = 2;
	public static final int STYLEABLE_3_INDEX_3 = 3;
	public static final int STYLEABLE_3_INDEX_4 = 4;
	public static final int STYLEABLE_3_INDEX_5 = 5;
	public static final int STYLEABLE_3_INDEX_6 = 6;

	/**
	 * A single entry; its only valid index is 0, and any other index makes the array access throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int[] STYLEABLE_4 = new int[]{2130969084};
	public static final int STYLEABLE_4_INDEX_0 = 0;

	/**
	 * Seventeen ascending entries at positions 0 to 16, but the constants stop at 15, so the last
	 * entry, 2130969716, has no name; because it comes last, no named position depends on it. The
	 * value 2130969713 sits at position 15 here and at position 0 in STYLEABLE_22, which shows why
	 * a constant must be used only with its own array: STYLEABLE_22[STYLEABLE_5_INDEX_15] would
	 * throw, since STYLEABLE_22 has two entries.
	 */
	public static final int[] STYLEABLE_5 = new int[]{16843840, 2130968645, 2130968656, 2130968657, 2130968658,
			2130968659, 2130968660, 2130968662, 2130968663, 2130968664, 2130968977, 2130969306, 2130969308, 2130969309,
			2130969312, 2130969713, 2130969716};
	public static final int STYLEABLE_5_INDEX_0 = 0;
	public static final int STYLEABLE_5_INDEX_1 = 1;
	public static final int STYLEABLE_5_INDEX_2 = 2;
	public static final int STYLEABLE_5_INDEX_3 = 3;
	public static final int STYLEABLE_5_INDEX_4 = 4;
	public static final int STYLEABLE_5_INDEX_5 = 5;
	public static final int STYLEABLE_5_INDEX_6 = 6;
	public static final int STYLEABLE_5_INDEX_7 = 7;
	public static final int STYLEABLE_5_INDEX_8 = 8;
	public static final int STYLEABLE_5_INDEX_9 = 9;
	public static final int STYLEABLE_5_INDEX_10 = 10;
	public static final int STYLEABLE_5_INDEX_11 = 11;
	public static final int STYLEABLE_5_INDEX_12 = 12;
	public static final int STYLEABLE_5_INDEX_13 = 13;
	public static final int STYLEABLE_5_INDEX_14 = 14;
	public static final int STYLEABLE_5_INDEX_15 = 15;

	/**
	 * Forty-two ascending entries at positions 0 to 41. Every position has a constant except 38,
	 * which holds 2130969716. That entry still has to stay in place: removing it would shift
	 * 2130969722 and the two values after it down by one, so INDEX_39 would read 2130969864
	 * instead of 2130969722 and INDEX_41 would fall past the end of the array.
	 */
	public static final int[] STYLEABLE_6 = new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087,
			16843237, 2130968716, 2130968717, 2130968720, 2130968721, 2130968723, 2130968724, 2130968725, 2130968727,
			2130968728, 2130968729, 2130968730, 2130968731, 2130968732, 2130968733, 2130968738, 2130968739, 2130968740,
			2130968742, 2130968751, 2130968752, 2130968753, 2130968754, 2130968755, 2130968756, 2130968757, 2130968894,
			2130968988, 2130969000, 2130969004, 2130969695, 2130969713, 2130969716, 2130969722, 2130969864,
			2130969868};
	public static final int STYLEABLE_6_INDEX_0 = 0;
	public static final int STYLEABLE_6_INDEX_1 = 1;
	public static final int STYLEABLE_6_INDEX_2 = 2;
	public static final int STYLEABLE_6_INDEX_3 = 3;
	public static final int STYLEABLE_6_INDEX_4 = 4;
	public static final int STYLEABLE_6_INDEX_5 = 5;
	public static final int STYLEABLE_6_INDEX_6 = 6;
	public static final int STYLEABLE_6_INDEX_7 = 7;
	public static final int STYLEABLE_6_INDEX_8 = 8;
	public static final int STYLEABLE_6_INDEX_9 = 9;
	public static final int STYLEABLE_6_INDEX_10 = 10;
	public static final int STYLEABLE_6_INDEX_11 = 11;
	public static final int STYLEABLE_6_INDEX_12 = 12;
	public static final int STYLEABLE_6_INDEX_13 = 13;
	public static final int STYLEABLE_6_INDEX_14 = 14;
	public static final int STYLEABLE_6_INDEX_15 = 15;
	public static final int STYLEABLE_6_INDEX_16 = 16;
	public static final int STYLEABLE_6_INDEX_17 = 17;
	public static final int STYLEABLE_6_INDEX_18 = 18;
	public static final int STYLEABLE_6_INDEX_19 = 19;
	public static final int STYLEABLE_6_INDEX_20 = 20;
	public static final int STYLEABLE_6_INDEX_21 = 21;
	public static final int STYLEABLE_6_INDEX_22 = 22;
	public static final int STYLEABLE_6_INDEX_23 = 23;
	public static final int STYLEABLE_6_INDEX_24 = 24;
	public static final int STYLEABLE_6_INDEX_25 = 25;
	public static final int STYLEABLE_6_INDEX_26 = 26;
	public static final int STYLEABLE_6_INDEX_27 = 27;
	public static final int STYLEABLE_6_INDEX_28 = 28;
	public static final int STYLEABLE_6_INDEX_29 = 29;
	public static final int STYLEABLE_6_INDEX_30 = 30;
	public static final int STYLEABLE_6_INDEX_31 = 31;
	public static final int STYLEABLE_6_INDEX_32 = 32;
	public static final int STYLEABLE_6_INDEX_33 = 33;
	public static final int STYLEABLE_6_INDEX_34 = 34;
	public static final int STYLEABLE_6_INDEX_35 = 35;
	public static final int STYLEABLE_6_INDEX_36 = 36;
	public static final int STYLEABLE_6_INDEX_37 = 37;
	/**
	 * Resumes after the unnamed position 38; STYLEABLE_6[STYLEABLE_6_INDEX_39] reads 2130969722.
	 */
	public static final int STYLEABLE_6_INDEX_39 = 39;
	public static final int STYLEABLE_6_INDEX_40 = 40;
	public static final int STYLEABLE_6_INDEX_41 = 41;

	/**
	 * Seven ascending entries, all named. 2130969729 sits at position 6 here but at position 2 in
	 * STYLEABLE_17, so a position found in one array cannot be reused in the other.
	 */
	public static final int[] STYLEABLE_7 = new int[]{2130968715, 2130968734, 2130968735, 2130968736, 2130969711,
			2130969728, 2130969729};
	public static final int STYLEABLE_7_INDEX_0 = 0;
	public static final int STYLEABLE_7_INDEX_1 = 1;
	public static final int STYLEABLE_7_INDEX_2 = 2;
	public static final int STYLEABLE_7_INDEX_3 = 3;
	public static final int STYLEABLE_7_INDEX_4 = 4;
	public static final int STYLEABLE_7_INDEX_5 = 5;
	public static final int STYLEABLE_7_INDEX_6 = 6;

	public static final int[] STYLEABLE_8 = new int[]{2130968747, 2130968750};
	public static final int STYLEABLE_8_INDEX_0 = 0;
	public static final int STYLEABLE_8_INDEX_1 = 1;

	/**
	 * Three entries; 2130969236 at position 1 is also the sole entry of STYLEABLE_28.
	 */
	public static final int[] STYLEABLE_9 = new int[]{2130968748, 2130969236, 2130969712};
	public static final int STYLEABLE_9_INDEX_0 = 0;
	public static final int STYLEABLE_9_INDEX_1 = 1;
	public static final int STYLEABLE_9_INDEX_2 = 2;

	/**
	 * Two entries; the first is also the sole entry of STYLEABLE_12, so both STYLEABLE_10[0] and
	 * STYLEABLE_12[0] read 2130968654.
	 */
	public static final int[] STYLEABLE_10 = new int[]{2130968654, 2130968655};
	public static final int STYLEABLE_10_INDEX_0 = 0;
	public static final int STYLEABLE_10_INDEX_1 = 1;

	/**
	 * Seventeen ascending entries at positions 0 to 16. Positions 13 and 14, holding 2130969713
	 * and 2130969716, have no constants, while INDEX_15 and INDEX_16 still reach the last two
	 * values, so those two unnamed entries must stay for the later positions to remain correct.
	 */
	public static final int[] STYLEABLE_11 = new int[]{16842766, 2130968645, 2130968646, 2130968665, 2130968882,
			2130968894, 2130968919, 2130968920, 2130968988, 2130968998, 2130969246, 2130969381, 2130969695, 2130969713,
			2130969716, 2130969722, 2130969954};
	public static final int STYLEABLE_11_INDEX_0 = 0;
	public static final int STYLEABLE_11_INDEX_1 = 1;
	public static final int STYLEABLE_11_INDEX_2 = 2;
	public static final int STYLEABLE_11_INDEX_3 = 3;
	public static final int STYLEABLE_11_INDEX_4 = 4;
	public static final int STYLEABLE_11_INDEX_5 = 5;
	public static final int STYLEABLE_11_INDEX_6 = 6;
	public static final int STYLEABLE_11_INDEX_7 = 7;
	public static final int STYLEABLE_11_INDEX_8 = 8;
	public static final int STYLEABLE_11_INDEX_9 = 9;
	public static final int STYLEABLE_11_INDEX_10 = 10;
	public static final int STYLEABLE_11_INDEX_11 = 11;
	public static final int STYLEABLE_11_INDEX_12 = 12;
	/**
	 * Picks up after the two unnamed positions; STYLEABLE_11[STYLEABLE_11_INDEX_15] reads
	 * 2130969722.
	 */
	public static final int STYLEABLE_11_INDEX_15 = 15;
	public static final int STYLEABLE_11_INDEX_16 = 16;

	public static final int[] STYLEABLE_12 = new int[]{2130968654};
	public static final int STYLEABLE_12_INDEX_0 = 0;

	/**
	 * Twenty-three ascending entries at positions 0 to 22, yet only the last two have constants.
	 * The twenty-one unnamed entries ahead of them fix where those two land: INDEX_21 reaches
	 * 2130969098 and INDEX_22 reaches 2130969192 only while every earlier entry keeps its place.
	 */
	public static final int[] STYLEABLE_13 = new int[]{16842964, 16843105, 16843106, 16843107, 16843108, 16843697,
			2130968928, 2130968929, 2130968930, 2130968931, 2130968932, 2130968933, 2130968934, 2130968935, 2130968936,
			2130968937, 2130968938, 2130968939, 2130968940, 2130968941, 2130968942, 2130969098, 2130969192};
	public static final int STYLEABLE_13_INDEX_21 = 21;
	public static final int STYLEABLE_13_INDEX_22 = 22;

	public static final int[] STYLEABLE_14 = new int[]{16843017, 16843264, 2130968973};
	public static final int STYLEABLE_14_INDEX_0 = 0;
	public static final int STYLEABLE_14_INDEX_1 = 1;
	public static final int STYLEABLE_14_INDEX_2 = 2;

	public static final int[] STYLEABLE_15 = new int[]{16843296};
	public static final int STYLEABLE_15_INDEX_0 = 0;

	/**
	 * Twenty-one ascending entries at positions 0 to 20. Positions 17 and 18, holding 2130969713
	 * and 2130969716, are unnamed, and INDEX_19 and INDEX_20 depend on them staying in place.
	 */
	public static final int[] STYLEABLE_16 = new int[]{16842964, 16843191, 16843192, 16843193, 16843194, 16843237,
			2130968645, 2130968646, 2130968820, 2130968882, 2130968999, 2130969001, 2130969002, 2130969003, 2130969005,
			2130969006, 2130969695, 2130969713, 2130969716, 2130969757, 2130969758};
	public static final int STYLEABLE_16_INDEX_0 = 0;
	public static final int STYLEABLE_16_INDEX_1 = 1;
	public static final int STYLEABLE_16_INDEX_2 = 2;
	public static final int STYLEABLE_16_INDEX_3 = 3;
	public static final int STYLEABLE_16_INDEX_4 = 4;
	public static final int STYLEABLE_16_INDEX_5 = 5;
	public static final int STYLEABLE_16_INDEX_6 = 6;
	public static final int STYLEABLE_16_INDEX_7 = 7;
	public static final int STYLEABLE_16_INDEX_8 = 8;
	public static final int STYLEABLE_16_INDEX_9 = 9;
	public static final int STYLEABLE_16_INDEX_10 = 10;
	public static final int STYLEABLE_16_INDEX_11 = 11;
	public static final int STYLEABLE_16_INDEX_12 = 12;
	public static final int STYLEABLE_16_INDEX_13 = 13;
	public static final int STYLEABLE_16_INDEX_14 = 14;
	public static final int STYLEABLE_16_INDEX_15 = 15;
	public static final int STYLEABLE_16_INDEX_16 = 16;
	public static final int STYLEABLE_16_INDEX_19 = 19;
	public static final int STYLEABLE_16_INDEX_20 = 20;

	/**
	 * Three entries; two of them also appear in STYLEABLE_7 but at other positions, so each
	 * array's own constants must be used to reach them.
	 */
	public static final int[] STYLEABLE_17 = new int[]{2130968714, 2130969711, 2130969729};
	public static final int STYLEABLE_17_INDEX_0 = 0;
	public static final int STYLEABLE_17_INDEX_1 = 1;
	public static final int STYLEABLE_17_INDEX_2 = 2;

	/**
	 * Ten ascending entries at positions 0 to 9. Positions 0 and 5 have no constants, so the named
	 * ones start at 1 and jump from 4 to 6; STYLEABLE_18[STYLEABLE_18_INDEX_6] reads 2130969685.
	 */
	public static final int[] STYLEABLE_18 = new int[]{16843277, 2130968844, 2130968845, 2130968846, 2130968847,
			2130969293, 2130969685, 2130970011, 2130970012, 2130970013};
	public static final int STYLEABLE_18_INDEX_1 = 1;
	public static final int STYLEABLE_18_INDEX_2 = 2;
	public static final int STYLEABLE_18_INDEX_3 = 3;
	public static final int STYLEABLE_18_INDEX_4 = 4;
	public static final int STYLEABLE_18_INDEX_6 = 6;
	public static final int STYLEABLE_18_INDEX_7 = 7;
	public static final int STYLEABLE_18_INDEX_8 = 8;
	public static final int STYLEABLE_18_INDEX_9 = 9;

	/**
	 * Ten ascending entries, all named; its first four values match positions 1 to 4 of
	 * STYLEABLE_16, shifted down by one place.
	 */
	public static final int[] STYLEABLE_19 = new int[]{16843191, 16843192, 16843193, 16843194, 2130969082,
			2130969091, 2130969092, 2130969099, 2130969100, 2130969104};
	public static final int STYLEABLE_19_INDEX_0 = 0;
	public static final int STYLEABLE_19_INDEX_1 = 1;
	public static final int STYLEABLE_19_INDEX_2 = 2;
	public static final int STYLEABLE_19_INDEX_3 = 3;
	public static final int STYLEABLE_19_INDEX_4 = 4;
	public static final int STYLEABLE_19_INDEX_5 = 5;
	public static final int STYLEABLE_19_INDEX_6 = 6;
	public static final int STYLEABLE_19_INDEX_7 = 7;
	public static final int STYLEABLE_19_INDEX_8 = 8;
	public static final int STYLEABLE_19_INDEX_9 = 9;

	/**
	 * Two entries with the same values, in the same order, as STYLEABLE_21. They are still
	 * separate array objects, so a write to an element of one does not show in the other, and
	 * comparing them with == gives false.
	 */
	public static final int[] STYLEABLE_20 = new int[]{2130968695, 2130969956};
	public static final int STYLEABLE_20_INDEX_0 = 0;
	public static final int STYLEABLE_20_INDEX_1 = 1;

	public static final int[] STYLEABLE_21 = new int[]{2130968695, 2130969956};
	public static final int STYLEABLE_21_INDEX_0 = 0;
	public static final int STYLEABLE_21_INDEX_1 = 1;

	/**
	 * Two entries, 2130969713 and 2130969716, which also appear next to each other, in that order,
	 * in STYLEABLE_5, STYLEABLE_6, STYLEABLE_11, STYLEABLE_16, STYLEABLE_27 and STYLEABLE_36, each
	 * time at a different position.
	 */
	public static final int[] STYLEABLE_22 = new int[]{2130969713, 2130969716};
	public static final int STYLEABLE_22_INDEX_0 = 0;
	public static final int STYLEABLE_22_INDEX_1 = 1;

	/**
	 * Three entries; only the first differs from STYLEABLE_24, whose other two entries hold the
	 * same values at the same positions, so INDEX_1 and INDEX_2 read equal values in both arrays.
	 */
	public static final int[] STYLEABLE_23 = new int[]{16843958, 16844159, 2130969191};
	public static final int STYLEABLE_23_INDEX_0 = 0;
	public static final int STYLEABLE_23_INDEX_1 = 1;
	public static final int STYLEABLE_23_INDEX_2 = 2;

	public static final int[] STYLEABLE_24 = new int[]{16842804, 16844159, 2130969191};
	public static final int STYLEABLE_24_INDEX_0 = 0;
	public static final int STYLEABLE_24_INDEX_1 = 1;
	public static final int STYLEABLE_24_INDEX_2 = 2;

	public static final int[] STYLEABLE_25 = new int[]{2130969288, 2130969762, 2130969890};
	public static final int STYLEABLE_25_INDEX_0 = 0;
	public static final int STYLEABLE_25_INDEX_1 = 1;
	public static final int STYLEABLE_25_INDEX_2 = 2;

	/**
	 * Eleven ascending entries with positions 0 to 10 all named.
	 */
	public static final int[] STYLEABLE_26 = new int[]{2130968645, 2130968882, 2130969081, 2130969086, 2130969087,
			2130969090, 2130969102, 2130969103, 2130969104, 2130969110, 2130969251};
	public static final int STYLEABLE_26_INDEX_0 = 0;
	public static final int STYLEABLE_26_INDEX_1 = 1;
	public static final int STYLEABLE_26_INDEX_2 = 2;
	public static final int STYLEABLE_26_INDEX_3 = 3;
	public static final int STYLEABLE_26_INDEX_4 = 4;
	public static final int STYLEABLE_26_INDEX_5 = 5;
	public static final int STYLEABLE_26_INDEX_6 = 6;
	public static final int STYLEABLE_26_INDEX_7 = 7;
	public static final int STYLEABLE_26_INDEX_8 = 8;
	public static final int STYLEABLE_26_INDEX_9 = 9;
	public static final int STYLEABLE_26_INDEX_10 = 10;

	/**
	 * Twenty-three ascending entries at positions 0 to 22, but the constants cover only 0 to 20,
	 * so the final two values, 2130969713 and 2130969716, are held without names. Because they
	 * come last, no named position depends on them.
	 */
	public static final int[] STYLEABLE_27 = new int[]{16842964, 16842973, 16843039, 2130968882, 2130968981,
			2130969081, 2130969083, 2130969085, 2130969086, 2130969087, 2130969088, 2130969091, 2130969092, 2130969093,
			2130969094, 2130969095, 2130969096, 2130969097, 2130969101, 2130969104, 2130969251, 2130969713,
			2130969716};
	public static final int STYLEABLE_27_INDEX_0 = 0;
	public static final int STYLEABLE_27_INDEX_1 = 1;
	public static final int STYLEABLE_27_INDEX_2 = 2;
	public static final int STYLEABLE_27_INDEX_3 = 3;
	public static final int STYLEABLE_27_INDEX_4 = 4;
	public static final int STYLEABLE_27_INDEX_5 = 5;
	public static final int STYLEABLE_27_INDEX_6 = 6;
	public static final int STYLEABLE_27_INDEX_7 = 7;
	public static final int STYLEABLE_27_INDEX_8 = 8;
	public static final int STYLEABLE_27_INDEX_9 = 9;
	public static final int STYLEABLE_27_INDEX_10 = 10;
	public static final int STYLEABLE_27_INDEX_11 = 11;
	public static final int STYLEABLE_27_INDEX_12 = 12;
	public static final int STYLEABLE_27_INDEX_13 = 13;
	public static final int STYLEABLE_27_INDEX_14 = 14;
	public static final int STYLEABLE_27_INDEX_15 = 15;
	public static final int STYLEABLE_27_INDEX_16 = 16;
	public static final int STYLEABLE_27_INDEX_17 = 17;
	public static final int STYLEABLE_27_INDEX_18 = 18;
	public static final int STYLEABLE_27_INDEX_19 = 19;
	public static final int STYLEABLE_27_INDEX_20 = 20;

	/**
	 * Each of these three arrays holds one value, so index 0 is the only valid index for any of
	 * them.
	 */
	public static final int[] STYLEABLE_28 = new int[]{2130969236};
	public static final int STYLEABLE_28_INDEX_0 = 0;

	public static final int[] STYLEABLE_29 = new int[]{2130969073};
	public static final int STYLEABLE_29_INDEX_0 = 0;

	public static final int[] STYLEABLE_30 = new int[]{2130968661};
	public static final int STYLEABLE_30_INDEX_0 = 0;

	/**
	 * Ten ascending entries, all named.
	 */
	public static final int[] STYLEABLE_31 = new int[]{2130968815, 2130968816, 2130968817, 2130968818, 2130968819,
			2130968821, 2130968822, 2130968823, 2130968824, 2130968825};
	public static final int STYLEABLE_31_INDEX_0 = 0;
	public static final int STYLEABLE_31_INDEX_1 = 1;
	public static final int STYLEABLE_31_INDEX_2 = 2;
	public static final int STYLEABLE_31_INDEX_3 = 3;
	public static final int STYLEABLE_31_INDEX_4 = 4;
	public static final int STYLEABLE_31_INDEX_5 = 5;
	public static final int STYLEABLE_31_INDEX_6 = 6;
	public static final int STYLEABLE_31_INDEX_7 = 7;
	public static final int STYLEABLE_31_INDEX_8 = 8;
	public static final int STYLEABLE_31_INDEX_9 = 9;

	/**
	 * Eight ascending entries, all named; the first value, 16843039, also sits at position 4 of
	 * STYLEABLE_6 and position 2 of STYLEABLE_27.
	 */
	public static final int[] STYLEABLE_32 = new int[]{16843039, 2130968608, 2130968622, 2130968642, 2130968645,
			2130968646, 2130968882, 2130969242};
	public static final int STYLEABLE_32_INDEX_0 = 0;
	public static final int STYLEABLE_32_INDEX_1 = 1;
	public static final int STYLEABLE_32_INDEX_2 = 2;
	public static final int STYLEABLE_32_INDEX_3 = 3;
	public static final int STYLEABLE_32_INDEX_4 = 4;
	public static final int STYLEABLE_32_INDEX_5 = 5;
	public static final int STYLEABLE_32_INDEX_6 = 6;
	public static final int STYLEABLE_32_INDEX_7 = 7;

	/**
	 * Twenty-six ascending entries with every position from 0 to 25 named, the longest array here
	 * with no unnamed position.
	 */
	public static final int[] STYLEABLE_33 = new int[]{2130969774, 2130969809, 2130969810, 2130969811, 2130969812,
			2130969813, 2130969814, 2130969815, 2130969816, 2130969817, 2130969818, 2130969819, 2130969820, 2130969821,
			2130969822, 2130969823, 2130969824, 2130969825, 2130969826, 2130969827, 2130969828, 2130969829, 2130969830,
			2130969832, 2130969833, 2130969834};
	public static final int STYLEABLE_33_INDEX_0 = 0;
	public static final int STYLEABLE_33_INDEX_1 = 1;
	public static final int STYLEABLE_33_INDEX_2 = 2;
	public static final int STYLEABLE_33_INDEX_3 = 3;
	public static final int STYLEABLE_33_INDEX_4 = 4;
	public static final int STYLEABLE_33_INDEX_5 = 5;
	public static final int STYLEABLE_33_INDEX_6 = 6;
	public static final int STYLEABLE_33_INDEX_7 = 7;
	public static final int STYLEABLE_33_INDEX_8 = 8;
	public static final int STYLEABLE_33_INDEX_9 = 9;
	public static final int STYLEABLE_33_INDEX_10 = 10;
	public static final int STYLEABLE_33_INDEX_11 = 11;
	public static final int STYLEABLE_33_INDEX_12 = 12;
	public static final int STYLEABLE_33_INDEX_13 = 13;
	public static final int STYLEABLE_33_INDEX_14 = 14;
	public static final int STYLEABLE_33_INDEX_15 = 15;
	public static final int STYLEABLE_33_INDEX_16 = 16;
	public static final int STYLEABLE_33_INDEX_17 = 17;
	public static final int STYLEABLE_33_INDEX_18 = 18;
	public static final int STYLEABLE_33_INDEX_19 = 19;
	public static final int STYLEABLE_33_INDEX_20 = 20;
	public static final int STYLEABLE_33_INDEX_21 = 21;
	public static final int STYLEABLE_33_INDEX_22 = 22;
	public static final int STYLEABLE_33_INDEX_23 = 23;
	public static final int STYLEABLE_33_INDEX_24 = 24;
	public static final int STYLEABLE_33_INDEX_25 = 25;

	/**
	 * Sixteen ascending entries at positions 0 to 15. Positions 11, 13 and 15 have no constants,
	 * so after INDEX_10 the names run 12 and 14; STYLEABLE_34[STYLEABLE_34_INDEX_12] reads
	 * 2130968963 and INDEX_14 reads 2130969839.
	 */
	public static final int[] STYLEABLE_34 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907,
			16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130968963, 2130968971, 2130969839,
			2130969867};
	public static final int STYLEABLE_34_INDEX_0 = 0;
	public static final int STYLEABLE_34_INDEX_1 = 1;
	public static final int STYLEABLE_34_INDEX_2 = 2;
	public static final int STYLEABLE_34_INDEX_3 = 3;
	public static final int STYLEABLE_34_INDEX_4 = 4;
	public static final int STYLEABLE_34_INDEX_5 = 5;
	public static final int STYLEABLE_34_INDEX_6 = 6;
	public static final int STYLEABLE_34_INDEX_7 = 7;
	public static final int STYLEABLE_34_INDEX_8 = 8;
	public static final int STYLEABLE_34_INDEX_9 = 9;
	public static final int STYLEABLE_34_INDEX_10 = 10;
	public static final int STYLEABLE_34_INDEX_12 = 12;
	public static final int STYLEABLE_34_INDEX_14 = 14;

	public static final int[] STYLEABLE_35 = new int[]{2130969865};
	public static final int STYLEABLE_35_INDEX_0 = 0;

	/**
	 * Sixty-five ascending entries at positions 0 to 64, the longest array here. Positions 55 and
	 * 56, holding 2130969713 and 2130969716, are unnamed; INDEX_57 through INDEX_64 count past
	 * them, so STYLEABLE_36[STYLEABLE_36_INDEX_57] reads 2130969743.
	 */
	public static final int[] STYLEABLE_36 = new int[]{16842766, 16842906, 16843039, 16843071, 16843088, 2130968671,
			2130968672, 2130968673, 2130968674, 2130968675, 2130968676, 2130968677, 2130968678, 2130968679, 2130968680,
			2130968681, 2130968826, 2130968827, 2130968828, 2130968829, 2130968830, 2130968831, 2130968886, 2130968887,
			2130968888, 2130968889, 2130968890, 2130968891, 2130968895, 2130968896, 2130968897, 2130968898, 2130968899,
			2130968900, 2130968901, 2130968904, 2130968983, 2130968984, 2130968985, 2130968986, 2130968991, 2130968992,
			2130968993, 2130968994, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969332, 2130969333,
			2130969334, 2130969377, 2130969378, 2130969379, 2130969713, 2130969716, 2130969743, 2130969744, 2130969745,
			2130969746, 2130969747, 2130969766, 2130969767, 2130969768};
	public static final int STYLEABLE_36_INDEX_0 = 0;
	public static final int STYLEABLE_36_INDEX_1 = 1;
	public static final int STYLEABLE_36_INDEX_2 = 2;
	public static final int STYLEABLE_36_INDEX_3 = 3;
	public static final int STYLEABLE_36_INDEX_4 = 4;
	public static final int STYLEABLE_36_INDEX_5 = 5;
	public static final int STYLEABLE_36_INDEX_6 = 6;
	public static final int STYLEABLE_36_INDEX_7 = 7;
	public static final int STYLEABLE_36_INDEX_8 = 8;
	public static final int STYLEABLE_36_INDEX_9 = 9;
	public static final int STYLEABLE_36_INDEX_10 = 10;
	public static final int STYLEABLE_36_INDEX_11 = 11;
	public static final int STYLEABLE_36_INDEX_12 = 12;
	public static final int STYLEABLE_36_INDEX_13 = 13;
	public static final int STYLEABLE_36_INDEX_14 = 14;
	public static final int STYLEABLE_36_INDEX_15 = 15;
	public static final int STYLEABLE_36_INDEX_16 = 16;
	public static final int STYLEABLE_36_INDEX_17 = 17;
	public static final int STYLEABLE_36_INDEX_18 = 18;
	public static final int STYLEABLE_36_INDEX_19 = 19;
	public static final int STYLEABLE_36_INDEX_20 = 20;
	public static final int STYLEABLE_36_INDEX_21 = 21;
	public static final int STYLEABLE_36_INDEX_22 = 22;
	public static final int STYLEABLE_36_INDEX_23 = 23;
	public static final int STYLEABLE_36_INDEX_24 = 24;
	public static final int STYLEABLE_36_INDEX_25 = 25;
	public static final int STYLEABLE_36_INDEX_26 = 26;
	public static final int STYLEABLE_36_INDEX_27 = 27;
	public static final int STYLEABLE_36_INDEX_28 = 28;
	public static final int STYLEABLE_36_INDEX_29 = 29;
	public static final int STYLEABLE_36_INDEX_30 = 30;
	public static final int STYLEABLE_36_INDEX_31 = 31;
	public static final int STYLEABLE_36_INDEX_32 = 32;
	public static final int STYLEABLE_36_INDEX_33 = 33;
	public static final int STYLEABLE_36_INDEX_34 = 34;
	public static final int STYLEABLE_36_INDEX_35 = 35;
	public static final int STYLEABLE_36_INDEX_36 = 36;
	public static final int STYLEABLE_36_INDEX_37 = 37;
	public static final int STYLEABLE_36_INDEX_38 = 38;
	public static final int STYLEABLE_36_INDEX_39 = 39;
	public static final int STYLEABLE_36_INDEX_40 = 40;
	public static final int STYLEABLE_36_INDEX_41 = 41;
	public static final int STYLEABLE_36_INDEX_42 = 42;
	public static final int STYLEABLE_36_INDEX_43 = 43;
	public static final int STYLEABLE_36_INDEX_44 = 44;
	public static final int STYLEABLE_36_INDEX_45 = 45;
	public static final int STYLEABLE_36_INDEX_46 = 46;
	public static final int STYLEABLE_36_INDEX_47 = 47;
	public static final int STYLEABLE_36_INDEX_48 = 48;
	public static final int STYLEABLE_36_INDEX_49 = 49;
	public static final int STYLEABLE_36_INDEX_50 = 50;
	public static final int STYLEABLE_36_INDEX_51 = 51;
	public static final int STYLEABLE_36_INDEX_52 = 52;
	public static final int STYLEABLE_36_INDEX_53 = 53;
	public static final int STYLEABLE_36_INDEX_54 = 54;
	/**
	 * Resumes after the two unnamed positions; removing either of those entries would move every
	 * value below by one and leave INDEX_64 past the end of the array.
	 */
	public static final int STYLEABLE_36_INDEX_57 = 57;
	public static final int STYLEABLE_36_INDEX_58 = 58;
	public static final int STYLEABLE_36_INDEX_59 = 59;
	public static final int STYLEABLE_36_INDEX_60 = 60;
	public static final int STYLEABLE_36_INDEX_61 = 61;
	public static final int STYLEABLE_36_INDEX_62 = 62;
	public static final int STYLEABLE_36_INDEX_63 = 63;
	public static final int STYLEABLE_36_INDEX_64 = 64;

	/**
	 * Three entries, all named; the first value, 16842804, is also the first entry of STYLEABLE_6
	 * and STYLEABLE_24.
	 */
	public static final int[] STYLEABLE_37 = new int[]{16842804, 2130968892, 2130968893};
	public static final int STYLEABLE_37_INDEX_0 = 0;
	public static final int STYLEABLE_37_INDEX_1 = 1;
	public static final int STYLEABLE_37_INDEX_2 = 2;
}
