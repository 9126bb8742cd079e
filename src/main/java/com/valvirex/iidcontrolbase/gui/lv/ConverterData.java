/*
 * Turns raw integers read from a byte buffer into real values and display text, and saves its
 * settings to and from a plist dictionary. convertBytes reads 1, 2 or 4 bytes, with sign extension
 * for the shorter widths when isSigned is set. convert then computes raw * multiplicator / divisor
 * + offset in float. displayValueFromReal formats the result with a fixed decimal count or, when
 * maxDecimals is -1, an automatic count based on magnitude. INVALID_DATA passes through both
 * conversion steps and ends as the "not available" string.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.SerializableData;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

import java.nio.ByteBuffer;
import java.util.Locale;

public class ConverterData implements SerializableData {
	private int multiplicator = 0;
	private int divisor = 0;
	private int base = 0;
	private int maxDecimals = 0;
	private int offset = 0;
	private String unit = null;
	private int length = 0;
	private boolean isSigned = false;
	
	/**
	 * A sentinel meaning "no reading". convert returns it unchanged, and the display methods turn
	 * it into the NA string.
	 */
	public static final float INVALID_DATA = -123456;
	
	public float convert(int rawValue) {
		if (rawValue == INVALID_DATA) {
			return INVALID_DATA;
		}
		// The cast to float happens before multiplying, so the division is not integer division.
		// For example, raw 250 with multiplicator 1, divisor 10 and offset -40 gives 25.0 - 40 =
		// -15.0. Float division by a divisor of 0 yields infinity or NaN rather than an exception.
		return (float) rawValue * this.multiplicator / this.divisor + this.offset;
	}

	public int getMultiplicator() {
		return multiplicator;
	}

	public void setMultiplicator(int multiplicator) {
		this.multiplicator = multiplicator;
	}
	
	public int getDivisor() {
		return divisor;
	}

	public void setDivisor(int divisor) {
		this.divisor = divisor;
	}
	
	public int getMaxDecimals() {
		return maxDecimals;
	}

	public void setMaxDecimals(int maxDecimals) {
		this.maxDecimals = maxDecimals;
	}

	public int getOffset() {
		return offset;
	}
	
	public void setOffset(int offset) {
		this.offset = offset;
	}
	
	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}
	
	public boolean isSigned() {
		return isSigned;
	}

	public void setSigned(boolean isSigned) {
		this.isSigned = isSigned;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	@Override
	public NSDictionary toDictionary() {
		NSDictionary dict = new NSDictionary();
		
		dict.put("multiplicator", this.multiplicator);
		dict.put("divisor", this.divisor);
		dict.put("base", this.base);
		dict.put("maxDecimals", this.maxDecimals);
		dict.put("offset", this.offset);
		dict.put("unit", this.unit);
		dict.put("length", this.length);
		dict.put("isSigned", this.isSigned);
		
		return dict;
	}

	@Override
	public void fromDictionary(NSDictionary dict) {
		NSNumber val;
		
		val = (NSNumber)dict.objectForKey("multiplicator");
		if (val != null) {
			this.multiplicator = val.intValue();
		}
		
		val = (NSNumber)dict.objectForKey("divisor");
		if (val != null) {
			this.divisor = val.intValue();
		}

		val = (NSNumber)dict.objectForKey("base");
		if (val != null) {
			this.base = val.intValue();
		}
		
		val = (NSNumber)dict.objectForKey("maxDecimals");
		if (val != null) {
			this.maxDecimals = val.intValue();
		}
		
		val = (NSNumber)dict.objectForKey("offset");
		if (val != null) {
			this.offset = val.intValue();
		}
		
		NSString code = (NSString)dict.objectForKey("unit");
		if (code != null) {
			this.unit = code.getContent();
		}
		
		val = (NSNumber)dict.objectForKey("length");
		if (val != null) {
			this.length = val.intValue();
		}
		
		
		NSNumber signed = (NSNumber)dict.objectForKey("isSigned");
		if (signed != null) {
			this.isSigned = signed.boolValue();
		}
	}

	@Override
	public void postInit(SerializableData mainObject) {
	}
	
	public int convertBytes(ByteBuffer bytes, int startIndex) {
		
		int result = 0;
		
		// Lengths other than 1, 2 or 4 fall through and return 0.
		switch (this.length) {
		case 1:
			result = GlobalFunctions.unsignedByteFromBuffer(bytes, startIndex);
			// For signed one-byte values the high bit is copied into the upper 24 bits. For
			// example, byte 0xF0 becomes 0xFFFFFFF0, which is -16, while unsigned it stays 240.
			if(this.isSigned && (result & 0x80) > 0) {
				result = 0xffffff00 | (result & 0xff);
			}
			else {
				result &= 0xff;
			}
			break;
			
		case 2:
			result = GlobalFunctions.unsignedShortFromBuffer(bytes, startIndex);
			if (this.isSigned && (result & 0x8000) > 0) {
				result = 0xffff0000 | (result & 0xffff);
			}
			else {
				result &= 0xffff;
			}
			break;

		case 4:
			// The 4-byte value is cast to int whatever isSigned is, so anything above 0x7FFFFFFF
			// comes out negative.
			result = (int)GlobalFunctions.unsignedIntFromBuffer(bytes, startIndex);
			break;
		}
		
		return result;
	}
	
	public String displayValueFromReal(float value) {
		if (value == INVALID_DATA) {
			return GlobalFunctions.appContext.getString(R.string.NA_string);
		}
		
		// In auto mode, zero and magnitudes of 100 or more get no decimals, and smaller magnitudes
		// get more. For example, 0.05 becomes "0.0500" with four decimals and 12.345 becomes
		// "12.3". Locale.CANADA keeps the period as decimal separator.
		if (this.maxDecimals == -1) {
			// Auto mode
			float absValue = Math.abs(value);
			
			if (absValue >= 100 || absValue == 0) {
				return String.format(Locale.CANADA, "%.0f", value);
			} else if (absValue < 0.01) {
				return String.format(Locale.CANADA, "%.5f", value);
			} else if (absValue < 0.1) {
				return String.format(Locale.CANADA, "%.4f", value);
			} else if (absValue < 1) {
				return String.format(Locale.CANADA, "%.3f", value);
			} else if (absValue < 10) {
				return String.format(Locale.CANADA, "%.2f", value);
			} else if (absValue < 100) {
				return String.format(Locale.CANADA, "%.1f", value);
			}
		}
		
		// Build the format string with the configured number of decimals
		return String.format(Locale.CANADA, String.format(Locale.CANADA, "%%.%df", this.maxDecimals), value);
	}
	
	/**
	 * Goes straight from a stored raw integer to display text. An INVALID_DATA raw value becomes
	 * the NA string.
	 */
	public String displayValueFromStored(int value) {
		return displayValueFromReal(convert(value));
	}
}
