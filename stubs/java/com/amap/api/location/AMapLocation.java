// Stand-in for the AMap location SDK (a device service): one fix, taken from what Android's LocationManager holds.
package com.amap.api.location;

import android.location.Location;

import com.alibaba.fastjson.annotation.JSONType;

/**
 * A location result. A successful fix copies the coordinates, accuracy, speed and time of the
 * provider's Location; the address fields are what the client's Geocoder lookup found (empty
 * without an answer). A failed
 * fix has coordinates 0 and a non-zero error code.
 * Serialised (fastjson) with its own fields only: several inherited Location getters throw when
 * their value is absent.
 */
@JSONType(includes = {"latitude", "longitude", "accuracy", "speed", "time", "provider", "errorCode",
        "locationType", "locationDetail", "address", "province", "city", "cityCode", "district", "street"})
public class AMapLocation extends Location {

    public static final int LOCATION_TYPE_GPS = 1;

    private int errorCode;
    private int locationType;
    private String locationDetail = "";
    private String address = "";
    private String province = "";
    private String city = "";
    private String cityCode = "";
    private String district = "";
    private String street = "";

    /**
     * A successful fix of the given type copied from source.
     */
    AMapLocation(Location source, int locationType) {
        super(source);
        this.locationType = locationType;
    }

    /**
     * A failed request: no coordinates; errorCode, and its description as the location detail.
     */
    AMapLocation(String provider, int errorCode, String errorDetail) {
        super(provider);
        this.errorCode = errorCode;
        this.locationDetail = errorDetail;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getLocationType() {
        return locationType;
    }

    public String getLocationDetail() {
        return locationDetail;
    }

    public String getAddress() {
        return address;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    /**
     * Takes the address fields from a Geocoder answer (null parts stay empty).
     */
    void describe(android.location.Address a) {
        address = a.getAddressLine(0) != null ? a.getAddressLine(0) : "";
        province = a.getAdminArea() != null ? a.getAdminArea() : "";
        city = a.getLocality() != null ? a.getLocality() : "";
        district = a.getSubLocality() != null ? a.getSubLocality() : "";
        street = a.getThoroughfare() != null ? a.getThoroughfare() : "";
    }
}
