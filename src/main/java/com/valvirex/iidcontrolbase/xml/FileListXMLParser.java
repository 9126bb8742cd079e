/*
 * Reads an XML file list and appends one ExtraFileData per "file" element to the shared
 * CarDataModel's extra-files list. The type set through setAssignedFileType is stamped on every
 * entry, so it must be set before parseXML. Entries are built only from attributes. A parse error
 * makes parseXML return false, while entries added earlier stay in the list.
 */
package com.valvirex.iidcontrolbase.xml;

import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileListXMLParser extends GapXMLParser {
	
	private int assignedFileType;
	
	public void setAssignedFileType(int assignedFileType) {
		this.assignedFileType = assignedFileType;
	}
	
	@Override
	public boolean parseXML(String sXMLString) {
		boolean success = false;
		try {
			StringReader xmlReader = new StringReader(sXMLString);
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(xmlReader);
			
			// Stays true when the document has no "files" element.
			success = true;
			
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() != XmlPullParser.START_TAG) continue;
				
				String sName = parser.getName();
				if (sName.equals("files")) {
					success = readFiles();
				} else {
					skip();
				}
			}
		} catch (Exception e) {
			success = false;
		}
		return success;
	}
	
	private boolean readFiles() throws XmlPullParserException, IOException {
		boolean success = false;
		// Runs to END_DOCUMENT rather than to the closing "files" tag, so the result reflects only
		// the last "file" element read; with none it stays false.
		while (true) {
			if (parser.next() == XmlPullParser.END_DOCUMENT) break;
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			
			String sName = parser.getName();
			if (sName.equals("file")) {
				success = readFile();
				
			} else {
				skip();
			}
		}
		return success;
	}
	
	/**
	 * Reads attributes only and leaves the parser on the start tag; the next call to next() in
	 * readFiles then steps into or past the element.
	 */
	private boolean readFile() {
		String name = null;
		
		if (parser.getAttributeValue(null, "filename")!=null) {
			name = parser.getAttributeValue(null, "filename");
		}
		
		int size = 0;
		if (parser.getAttributeValue(null, "size")!=null) {
			size = Integer.parseInt( parser.getAttributeValue(null, "size") );
		}
		
		// Defaults: no size gives 0, no vehtype gives -1, no build gives 0; a non-numeric value
		// throws NumberFormatException, which parseXML catches.
		int vehPlatform = -1;
		if ( parser.getAttributeValue(null, "vehtype") != null ) {
			vehPlatform = Integer.parseInt(parser.getAttributeValue(null, "vehtype"));
		}
		
		int buildID = 0;
		if ( parser.getAttributeValue(null, "build") != null ) {
			buildID = Integer.parseInt(parser.getAttributeValue(null, "build"));
		}
		
		// Without a filename nothing is added and false is returned.
		if (name == null) return false;
		
		ExtraFileData fileData = new ExtraFileData(name, assignedFileType);
		fileData.setFileSize(size);
		fileData.setBuildID(buildID);
		fileData.setPlatformID(vehPlatform);
		// Appended without any duplicate check, so parsing the same list twice lists each file
		// twice.
		CarDataModel.getSharedInstance().getExtraFiles().add(fileData);
		
		return true;
	}
}
