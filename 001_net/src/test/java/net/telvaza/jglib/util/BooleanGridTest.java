/*
 * Tests BooleanGrid's bit reads and writes. The write methods return the bit's previous value: set
 * on a clear bit gives false and on a set bit gives true, and unset and setValue behave the same
 * way.
 */
package net.telvaza.jglib.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class BooleanGridTest {

	@Test
	public void setsAndReadsBitsAcrossIntsAndRows() {
		// The grid is 70 wide. x = 0, 33 and 69 are spread along the rows, and neighbours such as
		// (32, 1), (33, 0) and (69, 1) are checked to stay clear.
		BooleanGrid grid = new BooleanGrid(70, 3);
		assertFalse(grid.set(0, 0));
		assertTrue(grid.set(0, 0));
		assertFalse(grid.set(33, 1));
		assertFalse(grid.setValue(69, 2, true));
		assertTrue(grid.isSet(0, 0));
		assertTrue(grid.getValue(33, 1));
		assertTrue(grid.isSet(69, 2));
		assertFalse(grid.isSet(33, 0));
		assertFalse(grid.isSet(32, 1));
		assertFalse(grid.isSet(69, 1));

		assertTrue(grid.unset(33, 1));
		assertFalse(grid.isSet(33, 1));
		assertTrue(grid.setValue(69, 2, false));
		assertFalse(grid.isSet(69, 2));
		assertTrue(grid.isSet(0, 0));
	}

	@Test
	public void fillsAndClears() {
		BooleanGrid grid = new BooleanGrid(40, 2);
		grid.fill();
		assertTrue(grid.isSet(0, 0));
		assertTrue(grid.isSet(39, 1));
		grid.clear();
		assertFalse(grid.isSet(0, 0));
		assertFalse(grid.isSet(39, 1));
	}

	@Test
	public void copiesOnlyFromTheSameSize() {
		BooleanGrid source = new BooleanGrid(40, 2);
		source.set(35, 1);
		BooleanGrid grid = new BooleanGrid(40, 2);
		// copy takes the bits of a grid of equal size; a 40x3 source must throw
		// IllegalArgumentException.
		grid.copy(source);
		assertTrue(grid.isSet(35, 1));
		try {
			grid.copy(new BooleanGrid(40, 3));
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void cloneIsIndependent() {
		BooleanGrid source = new BooleanGrid(40, 2);
		source.set(1, 1);
		BooleanGrid clone = source.clone();
		assertTrue(clone.isSet(1, 1));
		clone.unset(1, 1);
		source.set(2, 0);
		assertTrue(source.isSet(1, 1));
		assertFalse(clone.isSet(2, 0));
	}

	@Test
	public void outOfRangeReadsFalseAndIgnoresWrites() {
		BooleanGrid grid = new BooleanGrid(40, 2);
		grid.fill();
		// x = 64 lies past the width of 40 and y = 2 past the height of 2. Even a filled grid
		// reads false there, and each write returns false.
		for (int[] xy : new int[][] { { -1, 0 }, { 0, -1 }, { 64, 0 }, { 0, 2 } }) {
			assertFalse(grid.isSet(xy[0], xy[1]));
			assertFalse(grid.set(xy[0], xy[1]));
			assertFalse(grid.unset(xy[0], xy[1]));
			assertFalse(grid.setValue(xy[0], xy[1], true));
			assertFalse(grid.isSet(xy[0], xy[1]));
		}
	}
}
