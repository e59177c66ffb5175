/*
 * Tests UnitGroupSet.parse, which takes a line of three brace groups and one unit list per group,
 * and then looks up units by group number and unit name.
 */
package com.norsarix.i.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

public class UnitGroupSetTest {

    private static ArrayList<String> list(String... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    @Test
    public void parsesTheThreeGroupsOfAKacUnitLine() {
        UnitGroupSet set = UnitGroupSet.parse("{T;1},{P;2},{C;3}", list("DegC", "DegF"), list("mbar", "Pa"),
                list("ppm", "mg/m3"));
        // Group numbers run from 1 to 3. DegF is index 1 of the first list, and mbar is index 0 of
        // the second.
        assertEquals(Integer.valueOf(1), set.indexOfUnit(1, "DegF"));
        assertEquals(Integer.valueOf(0), set.indexOfUnit(2, "mbar"));
        assertEquals(Integer.valueOf(1), set.indexOfUnit(3, "mg/m3"));
        // A unit that belongs to another group's list, or a group number with no group, gives -1
        // rather than null.
        assertEquals(Integer.valueOf(-1), set.indexOfUnit(3, "DegC"));
        assertEquals(Integer.valueOf(-1), set.indexOfUnit(4, "ppm"));
    }

    @Test
    public void rejectsALineWithoutThreeGroups() {
        // Without braces, or with a group that lacks its second field, parse returns null.
        assertNull(UnitGroupSet.parse("T;1,P;2", list(), list(), list()));
        assertNull(UnitGroupSet.parse("T;1,P,C;3", list(), list(), list()));
    }
}
