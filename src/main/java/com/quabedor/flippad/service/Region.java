package com.quabedor.flippad.service;

/**
 * One region of regions.json. Stored as Gson JSON in the "FavouriteRegion" and "ClosestRegion"
 * preferences, which are read back by the keys id, name and imageURL.
 */
public class Region {
    private int id;
    private String name;
    private String imageURL;
    private float latitude;
    private float longitude;
    /** Distance in metres from the user, 0 when unknown */
    private float distance;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }
}
