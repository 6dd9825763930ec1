// Stand-in for the Baidu map SDK's ReverseGeoCodeResult: the address, city and district found for a point.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {
    public static class AddressComponent {
        public String city;
        public String district;
    }

    private final String address;
    private final AddressComponent addressDetail;

    ReverseGeoCodeResult(ERRORNO error, String address, AddressComponent addressDetail) {
        this.error = error;
        this.address = address;
        this.addressDetail = addressDetail;
    }

    public String getAddress() {
        return address;
    }

    public AddressComponent getAddressDetail() {
        return addressDetail;
    }
}
