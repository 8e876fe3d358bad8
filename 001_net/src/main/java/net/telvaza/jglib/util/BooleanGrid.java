package net.telvaza.jglib.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 32 values get packed into each int of the <code>bits</code> array
 *
 * handles invalid values gracefully (returning getValues as false and ignoring setValues)
 *
 * uses 2 dimensional addressing
 *
 */
public class BooleanGrid implements Serializable, Cloneable {

	/** SVUID */
	private static final long serialVersionUID = 1;

	private final int bitHeight;
	private final int bitWidth;

	/* ---- internal data ---- */

	// number of int slots per row, holding 32 booleans per int
	private final int slotWidth;

	private final int[] bits;

	public BooleanGrid(final int width, final int height) {
		bitWidth = width;
		bitHeight = height;
		// Round up to whole 32-bit ints per row: width 33 gives 1 + 1 = 2 slots, width 32 gives
		// exactly 1, width 0 gives 0 slots and so no storage.
		slotWidth = (width >> 5) + (((width & 31) > 0) ? 1 : 0);
		bits = new int[slotWidth * bitHeight];
	}

	@Override
	public BooleanGrid clone() {
		final BooleanGrid ret = new BooleanGrid(bitWidth, bitHeight);
		// Both grids have the same dimensions, so their arrays have equal lengths and a plain copy
		// fills the new grid exactly.
		System.arraycopy(bits, 0, ret.bits, 0, bits.length);
		return ret;
	}

	/**
	 * copies another BooleanGrid's contents to this BooleanGrid, src must be same size
	 *
	 * @param src
	 *   - grid to copy from to this
	 */
	public void copy(final BooleanGrid src) {
		// Matching width and height implies matching slotWidth and array length, so the copy below
		// cannot overrun.
		if (src.bitWidth == bitWidth && src.bitHeight == bitHeight) {
			System.arraycopy(src.bits, 0, bits, 0, src.bits.length);
		} else {
			throw new IllegalArgumentException("src must be same size as this: " + src + " cannot be copied into " + this);
		}
	}

	/**
	 * clear the array by setting all values to false
	 */
	public void clear() {
		Arrays.fill(bits, 0);
	}

	/**
	 * fill the array by setting all values to true
	 */
	public void fill() {
		// -1 sets every bit, including padding bits past width in each row's last slot.
		Arrays.fill(bits, -1);
	}

	private int getIndex(final int xSlot, final int row) {
		// Range is checked per slot, not per bit, so x values past width but inside the last
		// slot's padding bits still count as valid and can be stored.
		if (xSlot < 0 || row < 0 || xSlot >= slotWidth || row >= bitHeight) {
			return -1;
		} else {
			return xSlot + row * slotWidth;
		}
	}

	/**
	 *
	 * @param x x position, 0 lsb position in grid pos
	 * @param y y position
	 * @return true if x,y falls within an allocated slot
	 */
	public boolean isValid(final int x, final int y) {
		// Negative x shifts arithmetically to a negative slot, so it is rejected rather than
		// wrapping.
		final int xSlot = x >> 5;
		if (getIndex(xSlot, y) != -1) {
			return true;
		} else {
			return false;
		}
	}

	public boolean getValue(final int x, final int y) {
		final int xSlot = x >> 5;

		final int idx = getIndex(xSlot, y);

		if (idx == -1) {
			return false;
		} else {
			final int slot = bits[idx];
			// Bit 0 of each int is the lowest x in that slot; x & 31 picks the bit within the
			// slot.
			final int xBit = (1 << (x & 31));
			if ((slot & xBit) != 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * @param x
	 * @param y
	 * @param newValue
	 * @return original value at setValue position
	 * (false if out of range)
	 */
	public boolean setValue(final int x, final int y, final boolean newValue) {
		final int xSlot = x >> 5;

		final int idx = getIndex(xSlot, y);

		if (idx == -1) {
			return false;
		} else {
			final int xBit = (1 << (x & 31));
			final boolean ret = (bits[idx] & xBit) != 0;
			if (newValue) {
				bits[idx] |= xBit;
			} else {
				bits[idx] &= ~xBit;
			}
			return ret;
		}
	}

	/**
	 * get according to the provided x, y values (0.. width-1, and 0.. height-1 respectively)
	 * @param x
	 * @param y
	 * @return true if x, y refers to a set value
	 */
	public boolean isSet(final int x, final int y) {
		return getValue(x, y);
	}

	/**
	 * sets according to the provided x, y values (0.. width-1, and 0.. height-1 respectively)
	 * @param x
	 * @param y
	 * @return original value at set position
	 * (false if out of range)
	 */
	public boolean set(final int x, final int y) {
		final int xSlot = x >> 5;

		final int idx = getIndex(xSlot, y);

		if (idx == -1) {
			return false;
		} else {
			final int xBit = (1 << (x & 31));
			final boolean ret = (bits[idx] & xBit) != 0;
			bits[idx] |= xBit;
			return ret;
		}
	}

	/**
	 * unsets according to the provided x, y values (0.. width-1, and 0.. height-1 respectively)
	 * @param x
	 * @param y
	 * @return original value at unset position
	 * (false if out of range)
	 */
	public boolean unset(final int x, final int y) {
		final int xSlot = x >> 5;

		final int idx = getIndex(xSlot, y);

		if (idx == -1) {
			return false;
		} else {
			final int xBit = (1 << (x & 31));
			final boolean ret = (bits[idx] & xBit) != 0;
			bits[idx] &= ~xBit;
			return ret;
		}
	}

	public final int getWidth() {
		return bitWidth;
	}

	public final int getHeight() {
		return bitHeight;
	}

	@Override
	public String toString() {
		return "BooleanGrid [bitHeight=" + bitHeight + ", bitWidth=" + bitWidth + ", slotWidth=" + slotWidth + "]";
	}

	public int[] asArray() {

		// Returns the live backing array, so writes through it change this grid; layout is
		// row-major, slotWidth ints per row.
		return bits;
	}

}
