/*
 * Describes one vehicle definition that VINs are tested against: a set of positional restrictions
 * plus, for each kind of vehicle info, a spec telling where to read that info in the VIN. testVin
 * must pass before extractInfo's results apply to the VIN. The restriction list starts empty and
 * is filled through the live list that getRestrictions returns.
 */
package com.valvirex.iidcontrolbase.data;

import java.util.ArrayList;

public class VehicleVinData {
	private int objId;
	private String code;
	private String name;
	private int flags;
	private ArrayList<VehicleVinRestrictions> restrictions = new ArrayList<VehicleVinRestrictions>();
	private String countryPos;
	private String trimPos;
	private String transmissionPos;
	private String bodyPos;
	private String enginePos;
	private String yearPos;

	public VehicleVinData(){}
	
	public int getObjId() {
		return objId;
	}

	public void setObjId(int objId) {
		this.objId = objId;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public ArrayList<VehicleVinRestrictions> getRestrictions() {
		return restrictions;
	}

	public String getCountryPos() {
		return countryPos;
	}

	public void setCountryPos(String countryPos) {
		this.countryPos = countryPos;
	}

	public String getTrimPos() {
		return trimPos;
	}

	public void setTrimPos(String trimPos) {
		this.trimPos = trimPos;
	}

	public String getTransmissionPos() {
		return transmissionPos;
	}

	public void setTransmissionPos(String transmissionPos) {
		this.transmissionPos = transmissionPos;
	}

	public String getBodyPos() {
		return bodyPos;
	}

	public void setBodyPos(String bodyPos) {
		this.bodyPos = bodyPos;
	}

	public String getEnginePos() {
		return enginePos;
	}

	public void setEnginePos(String enginePos) {
		this.enginePos = enginePos;
	}

	public String getYearPos() {
		return yearPos;
	}

	public void setYearPos(String yearPos) {
		this.yearPos = yearPos;
	}

	/**
	 * Every restriction must pass, so an empty list accepts any VIN. Positions are 1-based:
	 * position 4 with length 2 compares VIN characters 4 and 5, ignoring case, with each
	 * comma-separated entry of the matches string. An inverse restriction passes only when none of
	 * the entries match.
	 */
	public boolean testVin(String vinString)
	{
		boolean matched;
		String part;
		
		for (VehicleVinRestrictions rst : restrictions)
		{
			part = vinString.substring(rst.getPosition() - 1, rst.getPosition() - 1 + rst.getLength());
			matched = false;
			String[] splitStr = rst.getMatches().split(",");
			
			for (String str : splitStr)
			{
				if (str.equalsIgnoreCase(part))
					matched = true;
			}
			
			if (rst.isInverse())
				matched = !matched;
			
			if (!matched)
				return false;
		}
		return true;
	}

	public char extractInfo(String info, String vinString)
	{
		char c;
		
		if (info.length() == 2 && info.charAt(0) == '@')
			c = info.charAt(1);
		else
		{
			int pos = Integer.parseInt(info);
			if (pos == 0 || pos > 17)
				c = 'x';
			else
				c = vinString.charAt(pos - 1);
		}
		
		return c;
	}
}
