// Plain stand-in for the AMap route search service (a remote service): a cycling route answer (never produced offline).
package com.amap.api.services.route;

public class RideRouteResult {
}
