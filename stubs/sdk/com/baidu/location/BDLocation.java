// Stand-in for the Baidu location SDK's BDLocation: one location fix with its city, district and address.
package com.baidu.location;

/**
 * Immutable and built only in this package, unlike the SDK class, which has public setters.
 */
public class BDLocation {
    private final double latitude, longitude;
    private final float radius;
    private final String city, district, addrStr;

    BDLocation(double latitude, double longitude, float radius,
               String city, String district, String addrStr) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.city = city;
        this.district = district;
        this.addrStr = addrStr;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getAddrStr() {
        return addrStr;
    }
}
