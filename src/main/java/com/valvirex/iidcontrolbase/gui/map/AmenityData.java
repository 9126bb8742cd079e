/*
 * Mutable record of one map amenity, filled field by field through setters, with every field held
 * as a String. Since the coordinates are text too, no parsing or range check happens here.
 */
package com.valvirex.iidcontrolbase.gui.map;

import java.io.Serializable;

/**
 * One amenity of the map, as read by AmenitiesXMLParser. Serializable so that it can be passed in
 * a fragment's arguments.
 */
public class AmenityData implements Serializable {

    /**
     * Latitude and longitude are kept as given; a caller needing a numeric position must parse
     * them and deal with malformed text itself. Every field is a String, and String is
     * Serializable, so default serialization covers the whole object.
     */
    private String latitude;
    private String longitude;
    private String telephone;
    private String title;
    private String amenityDescription;
    private String category;
    private String subCategory;
    private String link;
    private String address;

    public String getTelephone() {
        return telephone;
    }

    public String getTitle() {
        return title;
    }

    public String getAmenityDescription() {
        return amenityDescription;
    }

    public String getSubCategory() {
        return subCategory;
    }

    public String getLink() {
        return link;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAmenityDescription(String amenityDescription) {
        this.amenityDescription = amenityDescription;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
