/*
 * Holds one vehicle part's identity (type, code, memory id, name, a part number and an optional
 * alternate number) and decides whether two parts count as the same. isSimilarTo compares the
 * numbers and alternates of both parts and, on a direct match, copies alternate numbers between
 * them, so it can change both objects; findAlternate likewise fills this part's alternate from
 * another part. toDictionary and fromDictionary move the persisted fields to and from a plist
 * dictionary, postInit drops the match link afterwards, and compareTo sorts by order and then by
 * name.
 */
package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

import java.util.regex.Pattern;

public class VehPartData implements SerializableData, Comparable<VehPartData>
{
	public static final int VEHPART_HARWARE 	= 1;
	public static final int VEHPART_ASSEMBLY 	= 2;
	public static final int VEHPART_FILE 		= 3;
	public static final int VEHPART_VIN 		= 4;
	public static final int VEHPART_SERIAL 		= 5;
	
	/**
	 * Bit flags for isSimilarTo; only VEHPART_FLAG_SAME_FAMILY is tested there, with a bitwise
	 * and.
	 */
	public static final int VEHPART_FLAG_NONE		  	= 0x00;
	public static final int VEHPART_FLAG_SAME_FAMILY  	= 0x01;
	
	private int 			partType;
	private int 			partCode;
	private String 			memoryID;
	private String 			partName;
	private String 			partNumber;
	private String 			partNumberAlt;
	/**
	 * Link to a matched part; it is not serialized, and postInit resets it to null.
	 */
	private VehPartData 	match;
	/**
	 * Sort key for compareTo; neither it nor partCode is written by toDictionary.
	 */
	private int 			order;

	/**
	 * Strings start empty rather than null, because isSimilarTo, findAlternate and toDictionary
	 * call methods on them and treat "" as no value.
	 */
	public VehPartData() {
		memoryID = "";
		partNumber = "";
		partNumberAlt = "";
		partName = "";
	}

	public String getMemoryID() {
		return memoryID;
	}

	public void setMemoryID(String memoryID) {
		this.memoryID = memoryID;
	}

	public String getPartNumber() {
		return partNumber;
	}

	public void setPartNumber(String partNumber) {
		this.partNumber = partNumber;
	}

	public String getPartNumberAlt() {
		return partNumberAlt;
	}

	public void setPartNumberAlt(String partNumberAlt) {
		this.partNumberAlt = partNumberAlt;
	}

	public int getPartType() {
		return partType;
	}

	public void setPartType(int partType) {
		this.partType = partType;
	}

	public int getPartCode() {
		return partCode;
	}

	public void setPartCode(int partCode) {
		this.partCode = partCode;
	}

	public String getPartName() {
		return partName;
	}

	public void setPartName(String partName) {
		this.partName = partName;
	}

	public VehPartData getMatch() {
		return match;
	}

	public void setMatch(VehPartData match) {
		this.match = match;
	}

	private int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * Returns true when any pairing of this part's number or alternate with the other part's
	 * number or alternate is equal ignoring case, where an empty alternate never counts as a
	 * match; otherwise only the same-family test can return true.
	 */
	public boolean isSimilarTo(VehPartData partData, int flags)
	{
		// True when none of the four pairings matches, so the direct-match path is the else
		// branch.
		if (!partNumber.equalsIgnoreCase(partData.partNumber) 
				&& ( partNumberAlt.equalsIgnoreCase("") || !partNumberAlt.equalsIgnoreCase(partData.partNumber))
				&& ( partData.partNumberAlt.equalsIgnoreCase("") || !partNumber.equalsIgnoreCase(partData.partNumberAlt))
				&& ( partNumberAlt.equalsIgnoreCase("") ||  partData.partNumberAlt.equalsIgnoreCase("") || !partNumberAlt.equalsIgnoreCase(partData.partNumberAlt))
			)
		{
			// The family test runs only when the flag is set and the other part number contains a
			// hyphen.
			if ((flags & VEHPART_FLAG_SAME_FAMILY) > 0 && partData.partNumber.contains("-"))
			{
				// Same family: part numbers of equal length that differ by a single character
				char[] ownChars = partNumber.toCharArray();
				char[] otherChars = partData.partNumber.toCharArray();
				char[] otherAltChars = null;
				if (!partData.partNumberAlt.equalsIgnoreCase(""))
					otherAltChars = partData.partNumberAlt.toCharArray();

				boolean bval = false;
				int count = 0;
				// Characters are compared case-sensitively here, unlike the equalsIgnoreCase
				// checks above.
				if (ownChars.length == otherChars.length)
				{
					for (int i = 0; i < ownChars.length; i++)
					{
						if (ownChars[i] != otherChars[i])
							count++;
					}
					if (count == 1)
						bval = true;
				}
				if (otherAltChars != null)
				{
					if (ownChars.length == otherAltChars.length)
					{
						count = 0;
						for (int i = 0; i < ownChars.length; i++)
						{
							if (ownChars[i] != otherAltChars[i])
								count++;
						}
						
						if (count == 1)
							bval = true;
					}
				}

				// A one-character difference must also fit a pattern: pat1 turns each 'x' in this
				// number into a single-character wildcard, and pat2 makes the last character a
				// wildcard. For example, own "AB12-34x" against "AB12-345" differs in one place,
				// and pat1 "AB12-34(.{1})" matches, so the result is true.
				if (bval)
				{
					String pat1, pat2;
					pat1 = partNumber.replace("x", "(.{1})");
					pat2 = partNumber.substring(0, partNumber.length() - 1).concat("(.{1})");
					
					if (!(Pattern.matches(pat1, partData.partNumber) 
						|| Pattern.matches(pat2, partData.partNumber) 
						|| ( !partData.partNumberAlt.equalsIgnoreCase("") && Pattern.matches(pat1, partData.partNumberAlt))
						|| ( !partData.partNumberAlt.equalsIgnoreCase("") && Pattern.matches(pat2, partData.partNumberAlt))
							)
					)
					{
						bval = false;
					}
					else
						return true;
				}
			
				// Repeats the same one-difference and pattern test, using this part's alternate
				// number in place of its number.
				if (!bval && !partNumberAlt.equalsIgnoreCase(""))
				{
					ownChars = partNumberAlt.toCharArray();
					otherChars = partData.partNumber.toCharArray();
					otherAltChars = null;
					if (!partData.partNumberAlt.equalsIgnoreCase(""))
						otherAltChars = partData.partNumberAlt.toCharArray();
					
					count = 0;
					bval = false;
					if (ownChars.length == otherChars.length)
					{
						for (int i = 0; i < ownChars.length; i++)
						{
							if (ownChars[i] != otherChars[i])
								count++;
						}
						if (count == 1)
							bval = true;
					}
					if (otherAltChars != null)
					{
						if (ownChars.length == otherAltChars.length)
						{
							count = 0;
							for (int i = 0; i < ownChars.length; i++)
							{
								if (ownChars[i] != otherAltChars[i])
									count++;
							}
							
							if (count == 1)
								bval = true;
						}
					}
	
					if (bval)
					{
						String pat1, pat2;
						pat1 = partNumberAlt.replace("x", "(.{1})");
						pat2 = partNumberAlt.substring(0, partNumberAlt.length() - 1).concat("(.{1})");
						
						if (!(Pattern.matches(pat1, partData.partNumber) 
							|| Pattern.matches(pat2, partData.partNumber) 
							|| ( !partData.partNumberAlt.equalsIgnoreCase("") && Pattern.matches(pat1, partData.partNumberAlt))
							|| ( !partData.partNumberAlt.equalsIgnoreCase("") && Pattern.matches(pat2, partData.partNumberAlt))
							)
						)
						{
							bval = false;
						}
						else
							return true;
					}
				}
			}
			return false;
		}
		else
		{
			// On a direct match, an empty own alternate (with a non-empty own number) takes the
			// other part's alternate, which may itself be empty, unless that equals own number.
			// Then a non-empty own alternate is pushed to the other part unless it equals the
			// other part's number.
			if (partNumberAlt.equalsIgnoreCase("") && !partNumber.equalsIgnoreCase("") && !partData.partNumberAlt.equalsIgnoreCase(partNumber))
				partNumberAlt = partData.partNumberAlt;
			if (!partData.partNumberAlt.equalsIgnoreCase("") && !partNumberAlt.equalsIgnoreCase("") && !partData.partNumber.equalsIgnoreCase(partNumberAlt))
				partData.partNumberAlt = partNumberAlt;
		}

		return true;
}
	

	/**
	 * Takes an alternate number from the other part when its number, or its alternate, has a
	 * hyphen at index 4 and differs from this number. The alternate check runs second, so it wins
	 * when both qualify.
	 */
	void findAlternate(VehPartData partData)
	{
		
		if (!partData.partNumber.equalsIgnoreCase("") && partData.partNumber.toCharArray()[4] == '-' && !partData.partNumber.equalsIgnoreCase(partNumber))
			partNumberAlt = partData.partNumber;
		if (!partData.partNumberAlt.equalsIgnoreCase("") && partData.partNumberAlt.toCharArray()[4] == '-' && !partData.partNumberAlt.equalsIgnoreCase(partNumber))
			partNumberAlt = partData.partNumberAlt;
	}
	
	@Override
	public NSDictionary toDictionary() {
		NSDictionary dict = new NSDictionary();
		
		// Empty memoryID, an empty alternate and a zero partType are left out. fromDictionary
		// leaves fields unchanged for absent keys, so a round trip keeps the constructor's empty
		// strings and zero type.
		if (!memoryID.equalsIgnoreCase("")) dict.put("memoryID", memoryID);
		dict.put("partName", partName);
		dict.put("partNumber", partNumber);
		if (!partNumberAlt.equalsIgnoreCase("") && partNumberAlt.length() != 0) dict.put("partNumberAlt", partNumberAlt);
		if (partType != 0) dict.put("partType", partType);
		
		return dict;
	}
	@Override
	public void fromDictionary(NSDictionary dict) {
		NSString str;
		str = (NSString)dict.objectForKey("memoryID");
		if (str != null) memoryID = str.getContent();
		str = (NSString)dict.objectForKey("partName");
		if (str != null) partName = str.getContent();
		str = (NSString)dict.objectForKey("partNumber");
		if (str != null) partNumber = str.getContent();
		str = (NSString)dict.objectForKey("partNumberAlt");
		if (str != null) partNumberAlt = str.getContent();
		NSNumber number;
		number = (NSNumber)dict.objectForKey("partType");
		if (number != null) partType = number.intValue();
	}
	@Override
	public void postInit(SerializableData context) {
		// match refers to another object and is never serialized, so it is cleared after loading.
		match = null;
	}

	@Override
	public int compareTo(VehPartData arg0)
	{
		// Sorts ascending by order, then by name using case-sensitive String ordering.
		if (order > arg0.getOrder())
			return 1;
		else if (order < arg0.getOrder())
			return -1;

		return partName.compareTo(arg0.partName);
	} 
}
