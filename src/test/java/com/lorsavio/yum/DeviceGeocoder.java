package com.lorsavio.yum;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's geocoding service for a test (@Config(shadows = DeviceGeocoder.class)): every
 * Geocoder answers a position with the places the test put in (Robolectric's own answers only for
 * one Geocoder object).
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    private static final List<Address> places = new ArrayList<>();

    /** A place the service knows: its name, address line and position. */
    public static Address addPlace(String name, String addressLine, double lat, double lng) {
        Address a = new Address(Locale.CHINA);
        a.setFeatureName(name);
        a.setAddressLine(0, addressLine);
        a.setLatitude(lat);
        a.setLongitude(lng);
        places.add(a);
        return a;
    }

    @Implementation
    protected void __constructor__(Context context, Locale locale) {
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<>(places.subList(0, Math.min(maxResults, places.size())));
    }
}
