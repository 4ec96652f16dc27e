/*
 * A serializable location record built from an AMap result, a Baidu result, or raw latitude and
 * longitude strings. Each constructor stamps checkTime and time with the current milliseconds,
 * sets locatableType (0 raw, 1 AMap, 2 Baidu), and replaces the coordinates with "0" on error
 * codes. It then computes a geohash if GeoDistanceUtil accepts the coordinates, fills in a
 * fallback address and hasDetailAddr, and logs the JSON form through LocateManager. Coordinates
 * are kept as strings, and getters turn them into numbers or guarded strings.
 */
package com.lorsavio.locate.bean;

import com.amap.api.location.AMapLocation;
import com.baidu.location.BDLocation;
import com.lorsavio.locate.geohash.GeoHash;
import com.lorsavio.locate.support.AmapLocatable;
import com.lorsavio.locate.support.BDLocatable;
import com.lorsavio.locate.support.LocateManager;
import com.lorsavio.locate.util.GeoDistanceUtil;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.utils.NumberUtil;
import com.lorsavio.utils.StringUtils;

import java.io.Serializable;

public class LocationInfo implements Serializable, Cloneable {
    public static final String TAG_MAIN = "TAG_MAIN";
    public static final String TAG_DELAYED = "TAG_DELAYED";

    private static final String TAG = "LocationInfo";
    private static final long serialVersionUID = 5530064069958369638L;


    private double sumMileage;
    /**
     * New records default to TAG_MAIN; TAG_DELAYED is only set through setTag.
     */
    private String tag = TAG_MAIN;
    private int locatableType;
    private int errorCode;
    private String errorCodeStr;
    private String locationDetail;
    private String lat;
    private String lng;
    private String address;
    private String geohash;
    private int typeNum;
    private String type;
    private int accuracyLevel;
    /**
     * -1 until an SDK constructor or setRadius fills it; the raw-coordinate constructors leave it
     * at -1.
     */
    private float radius = -1;
    private float speed;
    private double direction;
    private String city;
    private String cityCode;
    private String street;
    private String district;
    private String province;
    private long checkTime;
    private String time;
    private boolean hasDetailAddr;
    private String poi;


    public LocationInfo() {
    }

    /**
     * Prefers checkTime when positive and otherwise parses time, e.g. checkTime 0 with time "1500"
     * gives 1500.
     */
    public long fetchCheckTime() {
        return this.checkTime > 0 ? this.checkTime : NumberUtil.parseLong(this.time);
    }

    public int getAccuracyLevel() {
        return this.accuracyLevel;
    }

    public String getAddress() {
        return this.address;
    }

    public long getCheckTime() {
        return this.checkTime;
    }

    public String getCity() {
        return this.city;
    }

    public String getCityCode() {
        return this.cityCode;
    }

    public double getDirection() {
        return this.direction;
    }

    public String getDistrict() {
        return this.district;
    }

    /**
     * Parses the stored string directly, without the "0" substitution that getLat applies.
     */
    public double getDoubleLat() {
        return NumberUtil.parseDouble(this.lat);
    }

    public double getDoubleLng() {
        return NumberUtil.parseDouble(this.lng);
    }

    public int getErrorCode() {
        return this.errorCode;
    }


    public String getErrorCodeStr() {
        return this.errorCodeStr;
    }

    public String getGeohash() {
        return this.geohash;
    }

    /**
     * Returns null for a null hash. It truncates only when precision is 1 to 12 and shorter than
     * the hash: a 12-character hash with precision 5 yields its first 5 characters, while
     * precision 0 or 13 returns it whole.
     */
    public static String getGeohash(String geohash, int precision) {
        if (geohash == null) {
            return null;
        }

        if (precision > 0 && precision <= 12) {
            if (precision < geohash.length()) {
                return geohash.substring(0, precision);
            }
        }

        return geohash;
    }


    public String getGeohash(int precision) {
        return getGeohash(geohash, precision);
    }

    /**
     * Any value that fails to parse, including null, or is below 0.01 yields "0", so a negative
     * latitude such as "-33.8" also returns "0".
     */
    public String getLat() {
        String result = "0";
        try {
            if (Double.parseDouble(lat) < 0.01) {
                result = "0";
            } else {
                result = lat;
            }
        } catch (Exception e) {
            result = "0";
        }

        return result;
    }

    /**
     * Same rule as getLat: unparsable, null or below 0.01 gives "0".
     */
    public String getLng() {
        String result = "0";
        try {
            if (Double.parseDouble(lng) < 0.01) {
                result = "0";
            } else {
                result = lng;
            }
        } catch (Exception e) {
            result = "0";
        }

        return result;
    }

    public int getLocatableType() {
        return this.locatableType;
    }

    public String getLocationDetail() {
        return this.locationDetail;
    }

    public String getPoi() {
        return this.poi;
    }

    public String getProvince() {
        return this.province;
    }

    public float getRadius() {
        return this.radius;
    }

    public float getSpeed() {
        return this.speed;
    }

    public String getStreet() {
        return this.street;
    }

    public double getSumMileage() {
        return this.sumMileage;
    }

    public String getTag() {
        return this.tag;
    }

    public String getTime() {
        return this.time;
    }

    public long getTimeMills() {
        return NumberUtil.parseLong(this.time);
    }

    public String getType() {
        return this.type;
    }

    public int getTypeNum() {
        return this.typeNum;
    }


    public boolean isEmptyLocate() {
        return GeoDistanceUtil.isLocationInvalid(this.lat, this.lng, this.address);
    }

    // 定位类型：0 未知，1 高德，2 百度
    public boolean isGpsLocate() {
        // Any locatableType other than 0 and 1, including values passed to setLocatableType, is
        // compared against the Baidu GPS constant.
        if (locatableType == 0) {
            return false;

        } else if (locatableType == 1) {
            return typeNum == AMapLocation.LOCATION_TYPE_GPS;

        } else {
            return typeNum == BDLocation.TypeGpsLocation;
        }
    }

    public boolean isHasDetailAddr() {
        return this.hasDetailAddr;
    }

    public void setAccuracyLevel(int accuracyLevel) {
        this.accuracyLevel = accuracyLevel;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCheckTime(long checkTime) {
        this.checkTime = checkTime;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public void setDirection(double direction) {
        this.direction = direction;
    }


    public void setDistrict(String district) {
        this.district = district;
    }

    public void setDoubleLat(double lat) {
        this.lat = String.valueOf(lat);
    }

    public void setDoubleLng(double lng) {
        this.lng = String.valueOf(lng);
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorCodeStr(String errorCodeStr) {
        this.errorCodeStr = errorCodeStr;
    }

    public void setGeohash(String geohash) {
        this.geohash = geohash;
    }

    public void setHasDetailAddr(boolean hasDetailAddr) {
        this.hasDetailAddr = hasDetailAddr;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public void setLocatableType(int locatableType) {
        this.locatableType = locatableType;
    }

    public void setLocationDetail(String locationDetail) {
        this.locationDetail = locationDetail;
    }

    public void setPoi(String poi) {
        this.poi = poi;

    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setSumMileage(double sumMileage) {
        this.sumMileage = sumMileage;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTypeNum(int typeNum) {
        this.typeNum = typeNum;
    }

    @Override
    public String toString() {
        // Every constructor calls this for its log line, so each construction serializes all
        // fields to JSON.
        return JsonUtils.toJsonString(this);
    }


    @Override
    public LocationInfo clone() {
        LocationInfo clse = null;
        try {
            clse = (LocationInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clse;
    }


    public LocationInfo(String lat, String lng, String address) {
        // Delegates with precision 12, the longest length the getGeohash methods accept.
        this(lat, lng, address, 12);
    }

    /**
     * Unlike the SDK constructors, this one passes precision to GeoHash without clamping it to
     * 1..12.
     */
    public LocationInfo(String lat, String lng, String address, int precision) {
        locatableType = 0;
        this.lat = lat;
        this.lng = lng;
        this.address = address;
        this.checkTime = System.currentTimeMillis();
        this.time = String.valueOf(this.checkTime);
        // Valid coordinates get a geohash, and an empty address is replaced by text built from the
        // raw longitude and latitude with hasDetailAddr false. Invalid coordinates leave geohash
        // null and store a fixed retry message.
        if (GeoDistanceUtil.areCoordsValid(lat, lng)) {
            this.geohash = GeoHash.geoHashStringWithCharacterPrecision(NumberUtil.parseDouble(this.lat), NumberUtil.parseDouble(this.lng), precision);
            if (StringUtils.isEmpty(this.address)) {
                this.hasDetailAddr = false;
                this.address = "经度:" + lng + ",纬度:" + lat;

            } else {
                this.hasDetailAddr = true;
            }

        } else {
            this.hasDetailAddr = false;
            this.address = "暂时无法获取地址,请刷新再试";
        }
        String desc = "定位结果:" + this.toString();
        LocateManager.INSTANCE.log(desc);
    }


    public LocationInfo(AMapLocation location, int precision) {
        locatableType = 1;

        // A non-zero error code is treated as a failure further down, and errorCodeStr combines it
        // with the detail text.
        this.errorCode = location.getErrorCode();
        this.locationDetail = location.getLocationDetail();
        this.errorCodeStr = AmapLocatable.describeError(this.errorCode, this.locationDetail);

        double aMapLatitude = location.getLatitude();
        double aMapLongitude = location.getLongitude();
        this.lng = String.valueOf(aMapLongitude);
        this.lat = String.valueOf(aMapLatitude);
        this.typeNum = location.getLocationType();
        this.type = AmapLocatable.describeType(this.typeNum);
        this.accuracyLevel = AmapLocatable.toLocationType(this.typeNum);
        this.radius = location.getAccuracy();
        this.speed = location.getSpeed();
        this.city = location.getCity();
        this.street = location.getStreet();
        this.district = location.getDistrict();
        this.province = location.getProvince();
        this.checkTime = System.currentTimeMillis();
        this.time = String.valueOf(this.checkTime);
        this.address = location.getAddress();
        this.cityCode = location.getCityCode();
        // Coordinates are zeroed before the validity check, so the check sees "0" rather than
        // whatever the SDK returned on error.
        if (this.errorCode != 0) {
            this.lat = "0";
            this.lng = "0";
        }

        if (GeoDistanceUtil.areCoordsValid(lat, lng)) {
            // Out-of-range precision, e.g. 0 or 20, falls back to 12.
            if (precision <= 0 || precision > 12) {
                precision = 12;
            }

            // Uses the doubles read from the SDK rather than the stored strings; it only runs when
            // the strings passed the check.
            this.geohash = GeoHash.geoHashStringWithCharacterPrecision(aMapLatitude, aMapLongitude, precision);
            if (StringUtils.isEmpty(this.address)) {
                this.hasDetailAddr = false;
                this.address = "经度:" + lng + ",纬度:" + lat;

            } else {
                this.hasDetailAddr = true;
            }

        } else {
            this.hasDetailAddr = false;
            this.address = "暂时无法获取地址,请刷新再试";
        }
        String desc = "高德定位结果:" + this.toString();
        LocateManager.INSTANCE.log(desc);
    }

    public LocationInfo(BDLocation location, int precision) {
        locatableType = 2;

        // The same getLocType value fills both errorCode and typeNum, so isGpsLocate and the error
        // check read the same number.
        this.errorCode = location.getLocType();
        this.locationDetail = location.getLocationDescribe();
        this.errorCodeStr = BDLocatable.describeError(this.errorCode, this.locationDetail);

        double bdLatitude = location.getLatitude();
        double bdLongitude = location.getLongitude();
        this.lng = String.valueOf(bdLongitude);
        this.lat = String.valueOf(bdLatitude);

        this.typeNum = location.getLocType();
        this.type = BDLocatable.describeType(this.typeNum);
        this.accuracyLevel = BDLocatable.toLocationType(this.typeNum);
        this.radius = location.getRadius();
        this.speed = location.getSpeed();
        this.city = location.getCity();
        this.street = location.getStreet();
        this.district = location.getDistrict();
        this.province = location.getProvince();
        this.checkTime = System.currentTimeMillis();
        this.time = String.valueOf(this.checkTime);
        this.address = location.getAddrStr();
        this.cityCode = location.getCityCode();
        // Only codes 61, 66 and 161 keep the coordinates; any other, e.g. 62, stores "0" for both
        // before the validity check.
        if (this.errorCode != 61 && this.errorCode != 66 && this.errorCode != 161) {
            this.lat = "0";
            this.lng = "0";
        }

        if (GeoDistanceUtil.areCoordsValid(lat, lng)) {
            if (precision <= 0 || precision > 12) {
                precision = 12;
            }

            // As in the AMap constructor, the geohash comes from the SDK doubles after the string
            // check passes.
            this.geohash = GeoHash.geoHashStringWithCharacterPrecision(bdLatitude, bdLongitude, precision);
            if (StringUtils.isEmpty(this.address)) {
                this.hasDetailAddr = false;
                this.address = "经度:" + lng + ",纬度:" + lat;

            } else {
                this.hasDetailAddr = true;
            }

        } else {
            this.hasDetailAddr = false;
            this.address = "暂时无法获取地址,请刷新再试";
        }
        String desc = "百度定位结果:" + this.toString();
        LocateManager.INSTANCE.log(desc);
    }
}
