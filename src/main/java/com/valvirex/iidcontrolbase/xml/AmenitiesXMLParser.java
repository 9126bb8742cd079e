/*
 * Rebuilds the amenity, vertex and edge lists from an XML string each time parseXML runs. Every
 * amenity, vertex or edge start tag becomes one data object filled from its attributes. The
 * getters return those same lists, so they are null until the first parse and hold partial results
 * if parsing stopped on an exception. Parsing uses the parser field inherited from GapXMLParser.
 */
package com.valvirex.iidcontrolbase.xml;

import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.map.AmenityData;
import com.valvirex.iidcontrolbase.gui.map.datastructures.GVertexData;
import com.valvirex.iidcontrolbase.gui.map.datastructures.TrailEdgeData;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;

import org.xmlpull.v1.XmlPullParser;

/**
 * Fills the amenity, vertex and edge lists from an XML document.
 */
public class AmenitiesXMLParser extends GapXMLParser {

    /** The second coordinate value parsed by strToCoords. */
    private static int coordsLenOut;

    /** The amenities. */
    private ArrayList<AmenityData> amenities;

    /** The vertices. */
    private ArrayList<GVertexData> vertices;

    /** The edges. */
    private ArrayList<TrailEdgeData> edges;

    /**
     * Gets the amenities.
     *
     * @return the amenities
     */
    public ArrayList<AmenityData> getAmenities() {
        return amenities;
    }

    /**
     * Gets the vertices.
     *
     * @return the vertices
     */
    public ArrayList<GVertexData> getVertices() {
        return vertices;
    }

    /**
     * Gets the edges.
     *
     * @return the edges
     */
    public ArrayList<TrailEdgeData> getEdges() {
        return edges;
    }

    /**
     * Load bytes.
     *
     */
    private void loadBytes() {
        byte[] ret = GlobalFunctions.getByte("output.array");
        // Block width: offset advances by this much, so blocks start at offsets 0, 8, 16 and so
        // on.
        int valLen = 8;

        // Reads the array in blocks of eight bytes; the values are not used further
        for (int offset = 0; offset < ret.length; offset += valLen) {
            byte[] partid = new byte[valLen];

            for (int a = 0; a < valLen; a++) {
                partid[a] = ret[offset + a];
            }
        }
    }

    /**
     * Str to coords.
     *
     * @param  str  the str
     */
    private void strToCoords(String str) {
        // Expects at least two comma fields. The first is parsed only so that a non-integer there
        // throws NumberFormatException, and the second is kept in coordsLenOut: "4,9" sets it to
        // 9.
        String[] coords = str.split(",");
        Integer.parseInt(coords[0]);
        coordsLenOut = Integer.parseInt(coords[1]);
    }

    @Override
    public boolean parseXML(String text) {
        // Stays false unless the loop reaches END_DOCUMENT without an exception.
        boolean retVal = false;

        // Runs before the try block, so an exception from loadBytes reaches the caller instead of
        // producing a false return.
        loadBytes();
        // New lists on every call drop an earlier parse's results from this object, though callers
        // holding the old lists keep them.
        amenities = new ArrayList<AmenityData>();
        vertices = new ArrayList<GVertexData>();
        edges = new ArrayList<TrailEdgeData>();

        StringReader reader;

        try {
            reader = new StringReader(text);
            // With namespace processing off, getName returns the tag name as written, including
            // any prefix, so a prefixed tag will not match the checks below.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);

            // Every start tag is examined at any depth, because matched elements are not skipped.
            // Only attributes are read, at the start tag, and element content is ignored.
            while(parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();

                    // Only edge is matched case-sensitively; vertex and amenity accept any case,
                    // such as VERTEX.
                    if (name.equals("edge")) {
                        readEdge();
                    }

                    if (name.equalsIgnoreCase("vertex")) {
                        readVertex();
                    }

                    if (name.equalsIgnoreCase("amenity")) {
                        readAmenity();
                    }
                }
            }
            retVal = true;
        }
        catch (Exception e) {
            // Any parse or attribute error is printed and false is returned, leaving the objects
            // added so far in the lists.
            e.printStackTrace();
        }

        return retVal;
    }

    /**
     * Read vertex.
     */
    private void readVertex() {
        GVertexData vertex = new GVertexData();

        // setEdges is called only when value is present. For "12,15" the edges become the strings
        // "12" and "15".
        if (parser.getAttributeValue(null, "value") != null) {
            String value = parser.getAttributeValue(null, "value");
            String[] allUids = value.split(",");
            ArrayList<String> allEdges = new ArrayList<String>();
            Collections.addAll(allEdges, allUids);
            vertex.setEdges(allEdges);
        }

        // The cat attribute, not an id attribute, supplies the uid through
        // GlobalFunctions.tryParseInt.
        vertex.setUid(GlobalFunctions.tryParseInt(parser.getAttributeValue(null, "cat")));

        vertices.add(vertex);
    }

    /**
     * Read edge: "value" holds the decimal indexes of its two vertices, "distance" its length.
     */
    private void readEdge() {
        TrailEdgeData edge = new TrailEdgeData();

        // The split strings are appended to the list returned by getVertices rather than set, so
        // the edge object must already provide that list.
        if (parser.getAttributeValue(null, "value") != null) {
            Collections.addAll(edge.getVertices(), parser.getAttributeValue(null, "value").split(","));
        }

        edge.setDistance(GlobalFunctions.tryParsedouble(parser.getAttributeValue(null, "distance")));

        edges.add(edge);
    }

    /**
     * Read amenity.
     */
    private void readAmenity() {
        // Each attribute is stored as its raw string. An absent attribute gives null from
        // getAttributeValue, so these setters can receive null.
        AmenityData amenity = new AmenityData();

        amenity.setLatitude(parser.getAttributeValue(null, "lat"));
        amenity.setLongitude(parser.getAttributeValue(null, "long"));
        amenity.setTelephone(parser.getAttributeValue(null, "tel"));
        amenity.setTitle(parser.getAttributeValue(null, "title"));
        amenity.setAmenityDescription(parser.getAttributeValue(null, "description"));
        amenity.setCategory(parser.getAttributeValue(null, "sourceCat"));
        amenity.setSubCategory(parser.getAttributeValue(null, "sourceSousCat"));
        amenity.setLink(parser.getAttributeValue(null, "link"));
        amenity.setAddress(parser.getAttributeValue(null, "address"));

        amenities.add(amenity);
    }
}
