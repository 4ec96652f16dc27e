// Plain stand-in for the AMap search service (a remote service): its result codes.
package com.amap.api.services.core;

/**
 * The codes the search callbacks report: 1000 for success; the stand-ins report
 * CODE_AMAP_CLIENT_NETWORK_EXCEPTION (1806, the connection failed) when AMap's servers would be
 * needed.
 */
public class AMapException extends Exception {

    public static final int CODE_AMAP_SUCCESS = 1000;
    public static final int CODE_AMAP_CLIENT_NETWORK_EXCEPTION = 1806;
}
