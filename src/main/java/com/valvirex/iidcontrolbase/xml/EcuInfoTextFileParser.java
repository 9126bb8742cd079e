/*
 * Parses a plain-text report of part numbers per ECU for one vehicle and attaches the results to
 * matching fitted ECUs in the shared CarDataModel. innerParseTextFile runs a line-by-line state
 * machine: find the VIN, find an ECU heading, find the "Part" header, count the part-number
 * columns, then read each part name and its detail lines. It builds one map of VehPartData per ECU
 * code. Once all lines are consumed, each map is handed to every fitted model ECU whose code
 * matches, ignoring case.
 */
package com.valvirex.iidcontrolbase.xml;

import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.VehPartData;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EcuInfoTextFileParser  {

	
	/**
	 * Returns false only if an exception escapes; a text that fails the VIN check still returns
	 * true, having changed nothing.
	 */
	public boolean parseTextFile(String text) {
		try {
			innerParseTextFile(text);	
			return true; 
		} catch (Exception e) {
			return false; 
		}
		 
		
	}
	
	private void innerParseTextFile(String text) { 
		String[] lines = text.split("\\R");
		
		// States: 0 seeks the VIN line, 1 seeks the first ECU heading, 2 seeks the "Part" header
		// or another heading, 3 counts "Part number" lines, 4 reads a part name, 5 reads its first
		// detail line, and 6 and 7 pass over the further detail lines.
		int state = 0;
		//"VIN" => "ECU_CODE" => "PART" => "PART_CODE" > "PART_VERSIONS"
		Pattern pattern = Pattern.compile("([A-Z]+)-.*");
		
		// Maps ECU code to (part name to part data); a repeated ECU heading replaces the earlier
		// map for that code.
		HashMap<String, HashMap<String, VehPartData>> vinEcuDataMap = new HashMap<String, HashMap<String, VehPartData>>();
		HashMap<String, VehPartData> ecuInfo = new HashMap<String, VehPartData>();
		String ecu = "";
		
		String partName = "";
		String partCode = "";
		int parts = 0;
		// Lines still expected for the current part
		int remaining = 0;
		
		
		for (String line : lines) {
			switch (state) {
			case 0:
				// Lines shorter than five characters cannot hold the VIN prefix and are passed over.
				String prefix = line.length() < 5 ? line : line.substring(0, 5);
				if (prefix.equalsIgnoreCase("VIN: ")) {
					// substring(4) drops "VIN:" and trim drops the space, so "VIN: " followed by
					// 17 characters passes; any other length ends parsing before anything reaches
					// the model.
					int len = line.substring(4).trim().length(); 
					if ( len != 17) {
						return;// exit
					} else {
						state = 1;
					}
				}
				break;
			case 1:
				// An ECU heading is a whole line of upper-case letters followed by a dash, e.g.
				// "PCM-Engine" yields the code "PCM".
				Matcher matcher = pattern.matcher(line);
				if (matcher.matches()) {
					ecu = matcher.group(1);
					ecuInfo = new HashMap<String, VehPartData>();
					vinEcuDataMap.put(ecu, ecuInfo);
					state = 2;
				}
				
				break;
			case 2:
				if (line.trim().equalsIgnoreCase("Part")) {
					state=3;
					parts = 0;
				} else {
					
					Matcher subMatch = pattern.matcher(line);
					if (subMatch.matches()) {
						ecu = subMatch.group(1);
						ecuInfo = new HashMap<String, VehPartData>();
						vinEcuDataMap.put(ecu, ecuInfo);
						state = 2;
					}
				}
				
				break;
			case 3:
				if (line.trim().equalsIgnoreCase("Part number")) {
					// Counts the part-number columns; the count sets how many detail lines each
					// part spans.
					parts++;
					break;
				} else if (line.trim().equalsIgnoreCase("")) {
					
					break;
				}
				// This line is already the first part name
			case 4:
				// The bracketed-code checks run before the heading test, so a line holding both is
				// taken as a part; codes are tried in this order and the first one found wins.
				if (line.contains("(F112)")) {
					partName = line.trim();
					partCode = "F112"; 
					state = 5;
				} else if (line.contains("(F113)")) {
					partName = line.trim();
					partCode = "F113";
					state = 5;
				} else if (line.contains("(F111)")) {
					partName = line.trim();
					partCode = "F111"; 
					state = 5;
				} else if (line.contains("(F188)")) {
					partName = line.trim();
					partCode = "F188";
					state = 5;
				} else if (line.contains("(F108)")) {
					partName = line.trim();
					partCode = "F108"; 
					state = 5;
				} else if (line.contains("(F120)")) {
					partName = line.trim();
					partCode = "F120";
					state = 5;
				} else if (line.contains("(F123)")) {
					partName = line.trim();
					partCode = "F123";
					state = 5;
				} else if (line.contains("(F124)")) {
					partName = line.trim();
					partCode = "F124";
					state = 5;
				} else if (line.contains("(F125)")) {
					partName = line.trim();
					partCode = "F125";
					state = 5;
				} else if (line.contains("(F126)")) {
					partName = line.trim();
					partCode = "F126";
					state = 5;
				} else {
					Matcher subMatch = pattern.matcher(line);
					if (subMatch.matches()) {
						ecu = subMatch.group(1);
						ecuInfo = new HashMap<String, VehPartData>();
						vinEcuDataMap.put(ecu, ecuInfo);
						state = 2;
					} else {
						// An unrecognised part line keeps the whole line as partCode, which the
						// hex decode in state 5 turns into 0.
						partName = line.trim();
						partCode = line;
						
						state = 5;
					}
				}
				// Reset for every part, including when this line opened a new ECU heading instead.
				remaining = parts;

				break;
			case 5:
				// Expect part details at this point 
				String[] partData = line.trim().split(" "); 
				
				int iPartCode = 0; 
				try {
					// Example: partCode "F188" decodes as 0xF188, which is 61832.
					iPartCode = Integer.decode("0x" + partCode);
				} catch (Exception e) {
					iPartCode = 0; 
				}
					
				VehPartData data = new VehPartData();
				data.setPartName(partName);
				// Only the first space-separated token of the detail line is stored as the part
				// number.
				data.setPartNumber(partData[0]);
				// Order is the number of parts already in this ECU's map, so parts are numbered 0,
				// 1, 2 in reading order; a repeated part name replaces the earlier entry.
				data.setOrder(ecuInfo.size());
				data.setPartCode(iPartCode);
				ecuInfo.put(partName, data); 
				
				// Example: with parts = 3 this state takes one line and leaves remaining at 2,
				// then states 6 and 7 take two lines per remaining column (remaining 1, then 0), 5
				// lines in all, before state 4 reads the next part name.
				if (remaining==1) {
					state = 4;
					continue;
				} else {
					remaining--;
					state = 6;
				}
				
				break;
				
			case 6:
				state = 7;
				break; 
			case 7:
				remaining--;
				if (remaining == 0) {
					state = 4;
					continue;
				} else {
					state = 6;
				}
				
				break; 
			}
		}
		
		// Now transfer to the CarDataModel
		for (String vinECU : vinEcuDataMap.keySet()) {
			
			// Save it.
			for (EcuData savEcu : CarDataModel.getSharedInstance().getEcus()) {
				// Unfitted ECUs are left untouched; when several fitted ECUs share a code, each
				// receives the same map instance.
				if (!savEcu.isFitted())
					continue; 
				
				if (vinECU.equalsIgnoreCase(savEcu.getEcuCode())) {
					savEcu.setCurrentInfo( vinEcuDataMap.get(vinECU) );
				}
			}
		} 
		
		
	}
}
