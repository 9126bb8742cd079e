package com.valvirex.iidcontrolbase.gui.updater;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class UpdaterFirmwareInfo {
	private String name;
	private int firstByte;
	private String firmDescription;
	private int firmwareId;
	private int firmwareVersion;
	private String packageType;
	private String firmwareCode;
	
	private int packageVersion;
	private String packageVersionStr;
	private int packageBuild;
	
	private int bootloaderVersion;
	
	private String featureList;
	private UpdaterFirmwareBlock firmBlock;
	private UpdaterExtMemBlock cPak;
	private ArrayList<UpdaterBootBlock> bootBlocks;
	private ArrayList<UpdaterExtMemBlock> extMemBlocks;
	
	// XOR key table of 2048 entries (placeholder values)
	private static int[] keyBytes = new int[2048];
	
	/**
	 * Get the package version
	 * @return package version
	 */
	public int getPackageVersion() {
		return packageVersion;
	}

	/**
	 * Set the package version
	 * @param packageVersion package version
	 */
	public void setPackageVersion(int packageVersion) {
		this.packageVersion = packageVersion;
	}
	
	/**
	 * Get the package version string
	 * @return package version string
	 */
	public String getPackageVersionStr() {
		return packageVersionStr;
	}
	
	/**
	 * Set the package version string
	 * @param packageVersionStr package version string
	 */
	public void setPackageVersionStr(String packageVersionStr) {
		this.packageVersionStr = packageVersionStr;
	}

	/**
	 * Get the package build number
	 * @return package build number
	 */
	public int getPackageBuild() {
		return packageBuild;
	}

	/**
	 * Set the package build number
	 * @param packageBuild package build number
	 */
	public void setPackageBuild(int packageBuild) {
		this.packageBuild = packageBuild;
	}

	/**
	 * Get the bootloader version
	 * @return bootloader version
	 */
	public int getBootloaderVersion() {
		return bootloaderVersion;
	}

	/**
	 * Set the bootloader version
	 * @param bootloaderVersion bootloader version
	 */
	public void setBootloaderVersion(int bootloaderVersion) {
		this.bootloaderVersion = bootloaderVersion;
	}

	/**
	 * Return the firmware name
	 * @return firmware name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Set the firmware name
	 * @param name firmware name
	 */
	public void setName(String name) {
		this.name = name;
	}	
	
	/**
	 * Get firmware description
	 * @return firmware description
	 */
	public String getFirmDescription() {
		return firmDescription;
	}
	
	/**
	 * Set firmware description
	 * @param firmDescription firmware description
	 */
	public void setFirmDescription(String firmDescription) {
		this.firmDescription = firmDescription;
	}
	
	/**
	 * Get firmware ID
	 * @return firmware ID
	 */
	public int getFirmwareId() {
		return firmwareId;
	}
	
	/**
	 * Set firmware ID
	 * @param firmwareId firmware ID
	 */
	public void setFirmwareId(int firmwareId) {
		this.firmwareId = firmwareId;
	}

	/**
	 * Get firmware version
	 * @return firmware version
	 */
	public int getFirmwareVersion() {
		return firmwareVersion;
	}
	
	/**
	 * Set firmware version
	 * @param firmwareVersion firmware version
	 */
	public void setFirmwareVersion(int firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	/**
	 * Get the first byte
	 * @return first byte
	 */
	public int getFirstByte() {
		return firstByte;
	}

	/**
	 * Set the first byte
	 * @param firstByte first byte
	 */
	public void setFirstByte(int firstByte) {
		this.firstByte = firstByte;
	}
	
	/**
	 * Get package type
	 * @return package type
	 */
	public String getPackageType() {
		return packageType;
	}

	/**
	 * Set package type
	 * @param packageType package type
	 */
	public void setPackageType(String packageType) {
		this.packageType = packageType;
	}
	
	/**
	 * Get firmware code
	 * @return firmware code
	 */
	public String getFirmwareCode() {
		return firmwareCode;
	}
	
	/**
	 * Set firmware code
	 * @param firmwareCode firmware code
	 */
	public void setFirmwareCode(String firmwareCode) {
		this.firmwareCode = firmwareCode;
	}
	
	/**
	 * Get the bootblocks list
	 * @return bootblocks list
	 */
	public ArrayList<UpdaterBootBlock> getBootBlocks() {
		return bootBlocks;
	}

	/**
	 * Set the bootblocks list
	 * @param bootBlocks bootblocks list
	 */
	public void setBootBlocks(ArrayList<UpdaterBootBlock> bootBlocks) {
		this.bootBlocks = bootBlocks;
	}
	
	/**
	 * Get the main firmware block
	 * @return main firmware block
	 */
	public UpdaterFirmwareBlock getFirmBlock() {
		return firmBlock;
	}
	
	/**
	 * Set the main firmware block
	 * @param firmBlock main firmware block
	 */
	public void setFirmBlock(UpdaterFirmwareBlock firmBlock) {
		this.firmBlock = firmBlock;
	}

	/**
	 * Get ExtMemBlock list
	 * @return ExtMemBlock list
	 */
	public ArrayList<UpdaterExtMemBlock> getExtMemBlocks() {
		return extMemBlocks;
	}

	/**
	 * Set ExtMemBlock list
	 * @param extMemBlocks ExtMemBlock list
	 */
	public void setExtMemBlocks(ArrayList<UpdaterExtMemBlock> extMemBlocks) {
		this.extMemBlocks = extMemBlocks;
	}
	
	/**
	 * Get a string representing firmware features
	 * @return String representation of firmware features
	 */
	public String getFeatureList() {
		return featureList;
	}
	
	/**
	 * Set feature set of firmware
	 * @param featureList feature string set
	 */
	public void setFeatureList(String featureList) {
		this.featureList = featureList;
	}
	
	/**
	 * If firmware contains a CPAK external memory block, return that UpdaterExtMemBlock
	 * @return CPAK UpdaterExtMemBlock or null if none
	 */
	public UpdaterExtMemBlock getCPak() {
		return cPak;
	}

	/**
	 * Represent package type as string
	 * @return package type string
	 */
	public String typeString() {
		if("CURRENT".equals(packageType)) {
			return " (Release)";
		} else if("BETA".equals(packageType)) {
			return " (Beta)";
		} else if("SPECIAL".equals(packageType)) {
			return " (Special)";
		} else if("CUSTOM_R".equals(packageType)) {
			return " (Custom)";
		} else {
			return "";
		}
	}
	
	/**
	 * Parse a binary firmware package
	 * @param data binary file data
	 * @param offset offset at which parsing stops
	 * @return true if parse successful
	 */
	public boolean parsePackage(byte[] data, int offset) {
		bootBlocks = new ArrayList<UpdaterBootBlock>();
		extMemBlocks = new ArrayList<UpdaterExtMemBlock>();
		
		int[] pos = new int[1];
		int pkgversion = 1;
		int build = 1;
		int fileId = 0;
		int count;
		int start = 0;
		int num = 0;
		int order = 0;
		String feature = null;
		String eVersion = null;
		request_type requestType;
		StringBuilder features = new StringBuilder(";");
		pos[0] = 0;
		
		int flag0 = ((int)data[pos[0]])&0xFF;pos[0]++;
		
		int pkg = (flag0 >> 1) & 0x7;
		
		if(pkg > 0) {
			pkgversion = pkg + 1;
		}
		
		if(pkgversion > 8) {
			return false;
		}
		
		// header strings
		parseString(data,pos);
		
		parseString(data,pos);
		
		if(pkgversion >= 4) {
			parseString(data,pos);
		}
		
		// unknown
		byte unknownByte = data[pos[0]];pos[0]++;
		
		while(pos[0]<offset) {
			int requestInt = ((int)data[pos[0]])&0xFF;
			switch(requestInt) {
			case 0x42: // bootblock
				requestType = request_type.BOOTBLOCK;
				break;
			case 0x46: // firmware
				requestType = request_type.FIRMWARE;
				break;
			case 0x45: // external memory block
				requestType = request_type.EXTMEM;
				break;
			case 0x58: // extra feature string
				requestType = request_type.EXTRA_FEATURE_LIST;
				break;
			default:
				requestType = request_type.OTHER;
				break;
			}
			pos[0]++;
			
			if(requestType==request_type.BOOTBLOCK) {
				// get boot block number
				int bootNumber = ((int)data[pos[0]])&0xFF;pos[0]++;
				features.append("BOOT"+bootNumber+";");
				
				// get address as 4 byte little-endian value
				int address =  0;
				address += ((int)data[pos[0]])&0xFF;pos[0]++;
				address += (((int)data[pos[0]])&0xFF)<<8;pos[0]++;
				address += (((int)data[pos[0]])&0xFF)<<16;pos[0]++;
				address += (((int)data[pos[0]])&0xFF)<<24;pos[0]++;
				
				String bootVersion = parseString(data,pos);
				UpdaterBootBlock updaterBootBlock = new UpdaterBootBlock();
				updaterBootBlock.setVersion(Integer.parseInt(bootVersion.replace(".", "")));
				updaterBootBlock.setAddress(address);
				updaterBootBlock.setFileBlock(parseFileBlock(data, pos, pkgversion));
				if(bootNumber==bootBlocks.size()) {
					bootBlocks.add(updaterBootBlock);
				} else if(bootNumber<bootBlocks.size()) {
					bootBlocks.set(bootNumber, updaterBootBlock);
				} else {
					while(bootNumber!=bootBlocks.size()) {
						bootBlocks.add(new UpdaterBootBlock());
					}
					bootBlocks.add(updaterBootBlock);
				}
			}
			if(requestType==request_type.FIRMWARE) {
				pos[0]++;
				String version = parseString(data, pos);
				
				features.append("FIRMWARE"+";");
				
				if(pkgversion >= 3) {
					build =  0;
					build += ((int)data[pos[0]])&0xFF;pos[0]++;
					build += (((int)data[pos[0]])&0xFF)<<8;pos[0]++;
				}
				
				fileId = 0;
				if(pkgversion >= 5) {
					fileId += ((int)data[pos[0]])&0xFF;pos[0]++;
					fileId += (((int)data[pos[0]])&0xFF)<<8;pos[0]++;
				}
				
				UpdaterFirmwareBlock updaterFirmwareBlock = new UpdaterFirmwareBlock();
				UpdaterFileBlock updaterFileBlock = parseFileBlock(data, pos, pkgversion);
				
				updaterFirmwareBlock.setVersion(version);
				updaterFirmwareBlock.setFileBlock(updaterFileBlock);
				updaterFirmwareBlock.setBuildId(build);
				updaterFirmwareBlock.setFileId(fileId);
				
				firmBlock = updaterFirmwareBlock;
			}
			if(requestType==request_type.EXTMEM) {
				
				if(pkgversion<6) {
					count = ((int)data[pos[0]])&0xFF;pos[0]++;
					start = ((int)data[pos[0]])&0xFF;pos[0]++;
					num = ((int)data[pos[0]])&0xFF;pos[0]++;
					
				} else {
					
					start =  0;
					num =  0;
					
					count = ((int)data[pos[0]])&0xFF;pos[0]++;
					order = ((int)data[pos[0]])&0xFF;pos[0]++;
					
					start += ((int)data[pos[0]])&0xFF;pos[0]++;
					start += (((int)data[pos[0]])&0xFF)<<8;pos[0]++;
					start += (((int)data[pos[0]])&0xFF)<<16;pos[0]++;
					start += (((int)data[pos[0]])&0xFF)<<24;pos[0]++;
					
					num += ((int)data[pos[0]])&0xFF;pos[0]++;
					num += (((int)data[pos[0]])&0xFF)<<8;pos[0]++;
					num += (((int)data[pos[0]])&0xFF)<<16;pos[0]++;
					num += (((int)data[pos[0]])&0xFF)<<24;pos[0]++;
					
				}
					
				for(int innerCount=0;innerCount<count;innerCount++) {
					feature = parseString(data, pos).trim();
					features.append(feature).append(";");
					eVersion = parseString(data, pos);
					
					if(pkgversion >= 3) {
						build =  0;
						build += ((int)data[pos[0]])&0xFF;pos[0]++;
						build += (((int)data[pos[0]])&0xFF)<<8;pos[0]++;
					}
					
					fileId = 0;
					if(pkgversion >= 5) {
						fileId += ((int)data[pos[0]])&0xFF;pos[0]++;
						fileId += (((int)data[pos[0]])&0xFF)<<8;pos[0]++;
					}
					
					int preCheck = 0;
					
					if(pkgversion < 6) {
						order = innerCount + 1;
					} else {
						preCheck = ((int)data[pos[0]])&0xFF;pos[0]++;
					}
					
					UpdaterFileBlock updaterFileBlock = parseFileBlock(data, pos, pkgversion);
						
					UpdaterExtMemBlock updaterExtMemBlock = new UpdaterExtMemBlock();
					updaterExtMemBlock.setStartBlock(start);
					updaterExtMemBlock.setNumBlock(num);
					updaterExtMemBlock.setOrder(order);
					updaterExtMemBlock.setFeature(feature);
					updaterExtMemBlock.setVersion(eVersion);
					updaterExtMemBlock.setFileBlock(updaterFileBlock);
					updaterExtMemBlock.setBuildId(build);
					updaterExtMemBlock.setFileId(fileId);
					updaterExtMemBlock.setPreCheck(preCheck);
					checkExtMemBlock(updaterExtMemBlock);
					
					extMemBlocks.add(updaterExtMemBlock);
				}

				// empty section
				if(count==0) {
					feature = parseString(data, pos).trim();
					features.append(feature).append(";");
					
					if(pkgversion < 6) {
						order = 1;
					}
					UpdaterExtMemBlock updaterExtMemBlock = new UpdaterExtMemBlock();
					updaterExtMemBlock.setStartBlock(start);
					updaterExtMemBlock.setNumBlock(num);
					updaterExtMemBlock.setOrder(order);
					updaterExtMemBlock.setFeature(feature);
					updaterExtMemBlock.setVersion("");
					updaterExtMemBlock.setFileBlock(null);
					updaterExtMemBlock.setFileId(0);
					updaterExtMemBlock.setPreCheck(0);
					checkExtMemBlock(updaterExtMemBlock);
					
					extMemBlocks.add(updaterExtMemBlock);	
					
				}
			}
			
			if(requestType==request_type.EXTRA_FEATURE_LIST) {
				count =  ((int)data[pos[0]])&0xFF;pos[0]++;
				
				for(int iv = 0; iv < count; iv++) {
					
					feature = parseString(data, pos).trim();
					
					features.append(feature).append(";");
				}
			}
			
		}
		
		featureList = features.toString();
		
		return true;
		
	}
	
	/**
	 * Parse a GFI firmware file
	 * @param data file data
	 * @param max total size of file
	 * @return true if parse successful
	 */
	public boolean parseGFI(byte[] data, int max) {
		bootBlocks = new ArrayList<UpdaterBootBlock>();
		extMemBlocks = new ArrayList<UpdaterExtMemBlock>();
		StringBuilder tempStr = new StringBuilder();
		StringBuilder tempVal = new StringBuilder();
		int build = 0;
		String address = null;
		int pkgversion = 1;
		String feature = null;
		int num = 0;
		int start = 0;
		int state = 0; // waiting to start an entry section by finding a variable starting character; see commented descriptions below
		int offsets = 0;
		int offsetCount = 0;
		int returnState = 0;
		String eVersion = null;
		int order = 0;
		int extOrder = 0;
		int pos = 0;
		StringBuilder features = new StringBuilder(";");
		
		
		while(pos<max) {
			// read variable character
			char ichar = (char)data[pos];
			pos++;
			
			// after an offset header, move on to the section's subvalue states and handle this character there
			if(state==11) { // boot section
				state = 20;
			} else if(state==12) { // firmware section
				state = 30;
			} else if(state==13) { // ext mem section
				state = 40;
			} else if(state==14) { // X section
				state = 50;
			}
			
			if(state==0) { // reading character going into a variable name *before* ":"
				if(ichar == ':') {
					tempVal.setLength(0);
					if(tempStr.toString().equals("#"))
						{state = 99;} // comment *line*
					if(tempStr.toString().equals("FSN"))
						{state = 1;} // short name *line*
					if(tempStr.toString().equals("FLN"))
						{state = 2;} // long name *line*
					if(tempStr.toString().equals("B"))
						{state = 3;} // boot section *line*
					if(tempStr.toString().equals("F"))
						{state = 4;} // main firmware section *line*
					if(tempStr.toString().equals("E"))
						{state = 5;} // external memory section *line*
					if(tempStr.toString().equals("X"))
						{state = 6;} // alternate feature code section *line*
					if(tempStr.toString().equals("VER"))
						{state = 60;} // package version section *line*
					if(tempStr.toString().equals("DES"))
						{state = 70;} // description section *line*
					tempStr.setLength(0);
					if(state==0) {
						state = 99; // if unknown variable section, assume comment *line*
					}
				} else {
					if(tempStr.toString().equals("END"))
						{break;} // end of file *line*
					tempStr.append(ichar);
				}
			} else if(state==1 || state==2) { // reading characters going into a string variable *before* "\r" (short/long name)
				if(ichar == '\r') {
					if(state != 1 && pkgversion < 4) {
						firmDescription = tempVal.toString();
					}
					pos++;
					state = 0;
				} else {
					tempVal.append(ichar);
				}
			} else if(state>2 && state<7) { // section has offsets (boot/firmware/external/X)
				if(ichar == '\r') {
					offsets = Integer.parseInt(tempVal.toString());
					pos++;
					if(offsets>0) {
						// advance to next state; go into variable section for reading each offset
						state+=4;
					} else {
						state = 0;
					}
					tempVal.setLength(0);
				} else {
					tempVal.append(ichar);
				}
			} else if(state>6 && state<11) { // reading the offset number before the subvalues of a section
				if(ichar == ':') {
					offsetCount = Integer.parseInt(tempVal.toString());
					tempVal.setLength(0);
					// return to this section after each subvalue is handled
					returnState = state;
					// advance to next section to read the first subvalue
					state+=4;
				} else {
					tempVal.append(ichar);
				}
			} else if(state>=20 && state <30) { // read subvalues for boot section
				if(ichar == '\r') {
					if(state==21) {
						// if reading version, store version value for this subvalue
						eVersion = tempVal.toString();
						pos++;
						tempVal.setLength(0);
					}
					int bootAddress = Integer.parseInt(address.substring(2),16);
    				UpdaterBootBlock updaterBootBlock = new UpdaterBootBlock();
    				updaterBootBlock.setVersion(Integer.parseInt(eVersion.replaceAll("\\.", "")));
    				updaterBootBlock.setAddress(bootAddress);
    				bootBlocks.add(updaterBootBlock);
					if(offsets==offsetCount)
						state = 0;
					else 
						state = returnState; // if there are more subvalues for this section, return to the section
				} else if(ichar == ':' && state==20) {
					state++; // advance state to read version as the next subvalue
					address = tempVal.toString();
					tempVal.setLength(0);
				} else {
					tempVal.append(ichar);
				}
			} else if(state>=30 && state <40) { // read subvalues for main firmware block
				if(ichar == '\r') {
					int fileId;
					if(pkgversion >= 5) {
						fileId = Integer.parseInt(tempVal.toString());
					} else {
						if(pkgversion >= 3) {
							build = Integer.parseInt(tempVal.toString());
						} else {
							eVersion = tempVal.toString();
							build = 1;
						}
						fileId = 0;
					}
									
					pos++;
					
					UpdaterFirmwareBlock updaterFirmwareBlock = new UpdaterFirmwareBlock();
					updaterFirmwareBlock.setVersion(eVersion);
					updaterFirmwareBlock.setBuildId(build);
					updaterFirmwareBlock.setFileId(fileId);
					
					tempVal.setLength(0);
					
					firmBlock = updaterFirmwareBlock;
					
					if(offsets==offsetCount) {
						state = 0;
						continue;
					} else {
						state = returnState;
						continue;
					}
				}
				
				if(ichar == ':') {
					
					if((pkgversion >= 3) && (state == 30)) {
						eVersion = tempVal.toString();
						tempVal.setLength(0);
						state++;
					} else if((pkgversion >= 5) && (state == 31)) {
						build = Integer.parseInt(tempVal.toString());
						tempVal.setLength(0);
						state++;
					} else {
						break; // unexpected separator ends parsing
					}
				} else {
					tempVal.append(ichar);
				}
			} else if(state>=40 && state <50) { // read ext memory section which has subvalues that have subvalues
				if(ichar == '\r') {
					if(state==44) {
						pos++;
						feature = tempVal.toString().trim();
						features.append(feature);
						features.append(";");
						tempVal.setLength(0);
						
						UpdaterExtMemBlock updaterExtMemBlock = new UpdaterExtMemBlock();
						updaterExtMemBlock.setVersion("");
						updaterExtMemBlock.setFeature(feature);
						updaterExtMemBlock.setNumBlock(num);
						updaterExtMemBlock.setStartBlock(start);
						updaterExtMemBlock.setOrder(1);
						if(pkgversion>=6)
							updaterExtMemBlock.setOrder(extOrder);
						updaterExtMemBlock.setBuildId(0);
						updaterExtMemBlock.setFileId(0);
						
						checkExtMemBlock(updaterExtMemBlock);
						
						extMemBlocks.add(updaterExtMemBlock);
						
						// empty section
						if(offsets==offsetCount)
							state = 0;
						else 
							state = returnState;
						
					} else if(state==45) { // reading file version
						pos++;
						eVersion = tempVal.toString();
						order++;
												
						UpdaterExtMemBlock updaterExtMemBlock = new UpdaterExtMemBlock();
						updaterExtMemBlock.setVersion(eVersion);
						updaterExtMemBlock.setFeature(feature);
						updaterExtMemBlock.setNumBlock(num);
						updaterExtMemBlock.setStartBlock(start);
						updaterExtMemBlock.setBuildId(0);
						updaterExtMemBlock.setFileId(0);
						updaterExtMemBlock.setOrder(order);
						if(pkgversion>=6)
							updaterExtMemBlock.setOrder(extOrder);
						
						checkExtMemBlock(updaterExtMemBlock);
						
						// add block
						extMemBlocks.add(updaterExtMemBlock);
						
						tempVal.setLength(0);
						if(offsets==offsetCount) {
							state = 0;
						} else {
							state = returnState;
						}
						
					} else if(state==46) { // reading build number
						pos++;
						build = Integer.parseInt(tempVal.toString());
						
						UpdaterExtMemBlock updaterExtMemBlock = new UpdaterExtMemBlock();
						updaterExtMemBlock.setVersion(eVersion);
						updaterExtMemBlock.setFeature(feature);
						updaterExtMemBlock.setNumBlock(num);
						updaterExtMemBlock.setStartBlock(start);
						updaterExtMemBlock.setOrder(order);
						updaterExtMemBlock.setBuildId(build);
						updaterExtMemBlock.setFileId(0);
						if(pkgversion>=6)
							updaterExtMemBlock.setOrder(extOrder);
						
						checkExtMemBlock(updaterExtMemBlock);
						
						extMemBlocks.add(updaterExtMemBlock);
						
						tempVal.setLength(0);
						if(offsets==offsetCount) {
							state = 0;
						} else {
							state = returnState;
						}
						
					} else if(state==47) { // reading file id
						pos++;
						int fileId = Integer.parseInt(tempVal.toString());
						
						UpdaterExtMemBlock updaterExtMemBlock = new UpdaterExtMemBlock();
						updaterExtMemBlock.setVersion(eVersion);
						updaterExtMemBlock.setFeature(feature);
						updaterExtMemBlock.setNumBlock(num);
						updaterExtMemBlock.setStartBlock(start);
						updaterExtMemBlock.setOrder(order);
						updaterExtMemBlock.setBuildId(build);
						updaterExtMemBlock.setFileId(fileId);
						if(pkgversion>=6)
							updaterExtMemBlock.setOrder(extOrder);
						
						checkExtMemBlock(updaterExtMemBlock);
						
						extMemBlocks.add(updaterExtMemBlock);
						
						tempVal.setLength(0);
						if(offsets==offsetCount) {
							state = 0;
						} else {
							state = returnState;
						}
					} else {
						tempVal.append(ichar);
					}
					
				} else if(ichar == ':') {
					// advance to next subvalue
					if(state==40) {
						if(pkgversion>=6) {
							extOrder = Integer.parseInt(tempVal.toString());
							tempVal.setLength(0);
							state++;
							continue;
						}
						state++;
					}
					if(state==41) {
						start = Integer.parseInt(tempVal.toString());
						tempVal.setLength(0);
						state++;
					}
					else if(state==42) {
						num = Integer.parseInt(tempVal.toString());
						tempVal.setLength(0);
						state++;
					}
					else if(state==43) { // count value, validated but not used
						order = Integer.parseInt(tempVal.toString());
						tempVal.setLength(0);
						state++;
						order = 0;
					}
					else if(state==44) {
						feature = tempVal.toString().trim();
						features.append(feature).append(";");
						tempVal.setLength(0);
						state++;
					} else if(state==45) { // reading file version
						eVersion = tempVal.toString();
						order++;
						
						if(pkgversion>=2) {
							tempVal.setLength(0);
							state++; // go read build number
						} else { // otherwise, add it
							
							UpdaterExtMemBlock updaterExtMemBlock = new UpdaterExtMemBlock();
							updaterExtMemBlock.setVersion(eVersion);
							updaterExtMemBlock.setFeature(feature);
							updaterExtMemBlock.setNumBlock(num);
							updaterExtMemBlock.setStartBlock(start);
							updaterExtMemBlock.setOrder(order);
							updaterExtMemBlock.setBuildId(0);
							updaterExtMemBlock.setFileId(0);
							
							checkExtMemBlock(updaterExtMemBlock);
							
							extMemBlocks.add(updaterExtMemBlock);
							
							tempVal.setLength(0);
							state = 44;
						}
						
					} else if(state==46) { // reading build number	
					    build = Integer.parseInt(tempVal.toString());
					    
						if(pkgversion>=5) {
							tempVal.setLength(0);
							state++; // go read file id
						} else {
							
							UpdaterExtMemBlock updaterExtMemBlock = new UpdaterExtMemBlock();
							updaterExtMemBlock.setVersion(eVersion);
							updaterExtMemBlock.setFeature(feature);
							updaterExtMemBlock.setNumBlock(num);
							updaterExtMemBlock.setStartBlock(start);
							updaterExtMemBlock.setOrder(order);
							updaterExtMemBlock.setBuildId(build);
							updaterExtMemBlock.setFileId(0);
							
							checkExtMemBlock(updaterExtMemBlock);
							
							extMemBlocks.add(updaterExtMemBlock);
							
							tempVal.setLength(0);
							state = 44;
						}
						
						
					} else if(state==47) { // reading file id
						int fileId = Integer.parseInt(tempVal.toString());
						
						UpdaterExtMemBlock updaterExtMemBlock = new UpdaterExtMemBlock();
						updaterExtMemBlock.setVersion(eVersion);
						updaterExtMemBlock.setFeature(feature);
						updaterExtMemBlock.setNumBlock(num);
						updaterExtMemBlock.setStartBlock(start);
						updaterExtMemBlock.setOrder(order);
						updaterExtMemBlock.setBuildId(build);
						updaterExtMemBlock.setFileId(fileId);
						if(pkgversion>=6)
							updaterExtMemBlock.setOrder(extOrder);
						
						checkExtMemBlock(updaterExtMemBlock);
						
						extMemBlocks.add(updaterExtMemBlock);
						
						tempVal.setLength(0);
						state = 44;
					} else {
						tempVal.append(ichar);
					}
				} else {
					tempVal.append(ichar);
				}
			} else if(state>=50 && state <60) { // read X section which just has a single value (feature code added to the features string)
				if(ichar == '\r') {
					features.append(tempVal);
					features.append(";");
					pos++;
					tempVal.setLength(0);
					if(offsets==offsetCount)
						state = 0;
					else 
						state = returnState;
				} else if(ichar == ':') {
					break; // unexpected separator ends parsing
				} else {
					tempVal.append(ichar);
				}
			} else if(state>=60 && state <70) { // read package version number
				if(ichar == '\r') {
					pkgversion = Integer.parseInt(tempVal.toString());
					if(pkgversion>8)
						return false;
					pos++;
					tempVal.setLength(0);
					if(offsets==offsetCount)
						state = 0;
					else 
						state = returnState;
				} else if(ichar == ':') {
					break; // unexpected separator ends parsing
				} else {
					tempVal.append(ichar);
				}
			} else if(state>=70 && state <80) { // read description section
				if(ichar == '\r') {
					firmDescription = tempVal.toString();
					pos++;
					tempVal.setLength(0);
					if(offsets==offsetCount)
						state = 0;
					else 
						state = returnState;
				} else if(ichar == ':') {
					break; // unexpected separator ends parsing
				} else {
					tempVal.append(ichar);
				}
			} else if(state==99) { // comment line
				if(ichar == '\r') { // skip the line feed following \r and go back to state 0
					pos++;
					state = 0;
				}
			} else {
				break; // unknown state ends parsing
			}
		}
	
		featureList = features.toString();
		
		return true;
	}
	
	private enum request_type {
		BOOTBLOCK, FIRMWARE, EXTMEM, EXTRA_FEATURE_LIST, OTHER;
	}
	
	/**
	 * Encrypt/Decrypt data by XOR with the key table
	 * @param buffer data buffer to be encrypted/decrypted
	 */
	public void encryptIt(byte[] buffer) {
	    int keybytespos = 1392;
	    for(int bytes=0;bytes<buffer.length;bytes++) {
			// step through the key table by 1421 modulo its size of 2048
	    	buffer[bytes] ^= keyBytes[keybytespos];
	    	keybytespos = (keybytespos + 1421) % 2048;
	    }
	}
	
	/**
	 * Decompress compressed data
	 * @param inputData compressed data input
	 * @return uncompressed data, or null if the data cannot be inflated
	 */
	public byte[] uncompressIt(byte[] inputData) {
		Inflater decompresser = new Inflater();
		decompresser.setInput(inputData,15,inputData.length-15); // skip the first 15 bytes
	    byte[] result = new byte[1024];
	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	    try {
	        while(!decompresser.finished()) {
	            int resultLength = decompresser.inflate(result);
	            if(resultLength == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
	            	// truncated or incomplete stream
	            	return null;
	            }
	            outputStream.write(result,0,resultLength);
	        }
	    } catch (DataFormatException ex) {
	    	return null;
	    } finally {
	        decompresser.end();
	    }
	    return outputStream.toByteArray();
	}
	
	private UpdaterFileBlock parseFileBlock(byte[] buffer, int[] pos, int pkgversion) {
		byte[] fileData = null;
		String feature = null;
		String filePath = null;
		
		int flag0 =  ((int)buffer[pos[0]])&0xFF;pos[0]++;
		int flag1 = 0;
		if(pkgversion >= 7) {
			flag1= ((int)buffer[pos[0]])&0xFF;pos[0]++;
		}
		
		feature = parseString(buffer,pos);
		
		if(flag1==1)
			filePath = parseString(buffer,pos);
		else {
			int length = 0;
			
			length += ((int)buffer[pos[0]])&0xFF;pos[0]++;
			length += (((int)buffer[pos[0]])&0xFF)<<8;pos[0]++;
			length += (((int)buffer[pos[0]])&0xFF)<<16;pos[0]++;
			length += (((int)buffer[pos[0]])&0xFF)<<24;pos[0]++;
			
			if(flag0 == 1) {
				byte[] tmpData = new byte[length];
				System.arraycopy(buffer, pos[0], tmpData, 0, length);
				fileData =  uncompressIt(tmpData); // null if the data cannot be inflated
			} else {
				fileData = new byte[length];
				System.arraycopy(buffer, pos[0], fileData, 0, length);
			}
			
			pos[0]+=length;
		}
		
		UpdaterFileBlock retBlock = new UpdaterFileBlock();
		retBlock.setFileData(fileData);
		retBlock.setFileName(feature);
		retBlock.setDownloadPath(filePath);
		retBlock.setCompressed(flag0 == 1);
		retBlock.setExternal(flag1 == 1);
		
		return retBlock;
	}
	
	private String parseString(byte[] buffer, int[] pos) {
		String retString = null;
		int length = ((int)buffer[pos[0]])&0xFF;
		pos[0]++;
		retString = new String(buffer, pos[0], length, StandardCharsets.ISO_8859_1);
		pos[0]+=length;
		return retString;
	}

	private void checkExtMemBlock(UpdaterExtMemBlock block) {
		
		if(block.getFeature().equalsIgnoreCase("CPAK")) {
			cPak = block;
		}
		
	}
	
}
