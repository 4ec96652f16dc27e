// Stand-in for the AMap location SDK (a device service): one fix, taken from what Android's LocationManager holds.
package com.amap.api.location;

import android.location.Location;

import com.alibaba.fastjson.annotation.JSONType;

/**
 * A location result. A successful fix copies the coordinates, accuracy, speed and time of the
 * provider's Location; no address lookup is made, so the address fields are those the Location
 * carries in its extras ("address", "province", "city", "district", "street"), else empty. A failed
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
        android.os.Bundle extras = source.getExtras();
        if (extras != null) {
            address = extras.getString("address", "");
            province = extras.getString("province", "");
            city = extras.getString("city", "");
            district = extras.getString("district", "");
            street = extras.getString("street", "");
        }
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
}
