// Stand-in for the AMap search SDK (a remote service): the answer to a forward-geocoding request (never made by this app).
package com.amap.api.services.geocoder;

public class GeocodeResult {

    GeocodeResult() {
    }
}
