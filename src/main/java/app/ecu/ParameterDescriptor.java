/*
 * Describes one live parameter and turns its raw bytes into a number. decode reads a big-endian
 * field of byteCount bytes, toPhysical applies scale and offset, and formatValue prints the result
 * with zero or one decimal. getDisplayName, also used by toString, falls back to the hex id when
 * the name is empty.
 */
package app.ecu;

import app.util.StringUtils;
import java.util.Locale;

// Descriptor for a parameter: code, byte length, label, scale, offset
public class ParameterDescriptor {

	public final int id;
	/**
	 * Only 1, 2 and 4 can be decoded; decode throws AssertionError for any other value, including
	 * the 0 that mask bit 2 sets.
	 */
	public int byteCount;
	public final String name;
	public final double scale;
	public final double offset;
	public final boolean signed;
	public final double graphMin;
	public final double graphMax;

	/**
	 * Mask bits replace arguments: 2 sets byteCount to 0, 8 sets scale to 1, 16 sets offset to 0,
	 * 32 clears signed. graphMin is -30 unless bit 64 sets Double.MAX_VALUE. Bit 128 sets graphMax
	 * to Double.MIN_VALUE, the smallest positive double.
	 */
	public ParameterDescriptor(int id, int byteCount, String name, double scale, double offset, double maxVal, int defaultsMask) {
		super();
		int resolvedByteCount = (defaultsMask & 2) != 0 ? 0 : byteCount;
		double resolvedScale = (defaultsMask & 8) != 0 ? 1.0D : scale;
		double resolvedOffset = (defaultsMask & 16) != 0 ? 0.0D : offset;
		boolean isSigned = (defaultsMask & 32) == 0;
		double resolvedMin = (defaultsMask & 64) != 0 ? Double.MAX_VALUE : -30.0D;
		double resolvedMax = (defaultsMask & 128) != 0 ? Double.MIN_VALUE : maxVal;
		this.id = id;
		this.byteCount = resolvedByteCount;
		this.name = name;
		this.scale = resolvedScale;
		this.offset = resolvedOffset;
		this.signed = isSigned;
		this.graphMin = resolvedMin;
		this.graphMax = resolvedMax;
	}

	public final int decode(byte[] dataBuffer, int byteOffset) {
		int size = byteCount;
		int raw;
		if (size != 1) {
			if (size != 2) {
				if (size != 4) {
					throw new AssertionError((Object) null);
				}
				raw = (dataBuffer[byteOffset + 1] & 255) << 16 | (dataBuffer[byteOffset] & 255) << 24 | (dataBuffer[byteOffset + 2] & 255) << 8 | dataBuffer[byteOffset + 3] & 255;
			} else {
				// Big-endian, so the byte at byteOffset is the most significant; for example bytes
				// 0x01 0x2C give 300.
				raw = (dataBuffer[byteOffset] & 255) << 8 | dataBuffer[byteOffset + 1] & 255;
			}
		} else {
			raw = dataBuffer[byteOffset] & 255;
		}

		int result = raw;
		int value;
		// Signed values are sign-extended from the field width, so 0xFF 0xFE gives -2 instead of
		// 65534 and a lone 0xFF gives -1; a 4-byte field already fills the int and is returned as
		// read.
		if (signed) {
			size = byteCount;
			if (size == 1) {
				value = (byte) raw;
				return value;
			}

			if (size == 2) {
				value = (short) raw;
				return value;
			}

			if (size != 4) {
				throw new AssertionError((Object) null);
			}

			result = raw;
		}

		value = result;
		return value;
	}

	public final String getDisplayName() {
		String text = this.name;
		// An empty name shows the id in uppercase hex, so id 255 becomes "0xFF".
		return text.length() == 0 ? "0x" + Integer.toString(this.id, 16).toUpperCase(Locale.ROOT) : text;
	}

	public double toPhysical(int raw) {
		// For example raw 123 with scale 0.5 and offset -10 gives 51.5.
		return (double) raw * this.scale + this.offset;
	}

	public String formatValue(int raw) {
		double physical = this.toPhysical(raw);
		double scale = this.scale;
		int decimals;
		// A whole scale and a whole offset give whole results, printed without a decimal; a
		// fractional scale or offset forces one decimal place.
		if (scale - Math.floor(scale) == 0.0D && this.offset - Math.floor(this.offset) == 0.0D) {
			decimals = 0;
		} else {
			decimals = 1;
		}

		int multiplier = 10;
		if (decimals == 0) {
			if (physical == 0.0D) {
				return "0";
			}

			double tenfold = (double) 10 * physical;
			// Values beyond the int range are clamped to its limits before rounding.
			int roundedTenfold = tenfold > 2.147483647E9D ? Integer.MAX_VALUE : (tenfold < -2.147483648E9D ? Integer.MIN_VALUE : (int) Math.round(tenfold));
			if (roundedTenfold % 10 == 0) {
				int rounded;
				if (physical > 2.147483647E9D) {
					rounded = Integer.MAX_VALUE;
				} else if (physical < -2.147483648E9D) {
					rounded = Integer.MIN_VALUE;
				} else {
					rounded = (int) Math.round(physical);
				}

				return String.valueOf(rounded);
			}
		}

		int remaining = decimals;

		while (remaining - 1 > 0) {
			multiplier *= 10;
			--remaining;
		}

		StringBuilder builder = new StringBuilder();
		if (physical < 0.0D) {
			builder.append("-");
		}

		double abs = Math.abs(physical);
		// Rounded before the split, so 60.25 becomes "60.3", 60.96 "61.0" and -0.5 "-0.5".
		long scaled = Math.round(abs * (double) multiplier);
		// For example 51.5 gives scaled 515, whole 51 and remainder 5, printed as "51.5"; a
		// negative value gets its sign first and is then built from its absolute value.
		long whole = scaled / multiplier;
		builder.append(whole);
		builder.append(".");
		StringUtils.appendZeroPadded(builder, scaled % multiplier, decimals);
		return builder.toString();
	}

	@Override
	public final String toString() {
		return this.getDisplayName();
	}
}
