package com.lorsavio.locate.geohash.queries;

import com.lorsavio.locate.geohash.BoundingBox;
import com.lorsavio.locate.geohash.GeoHash;
import com.lorsavio.locate.geohash.WGS84Point;
import com.lorsavio.locate.geohash.precision.GeoHashPrecision;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class takes a {@link BoundingBox} and uses the ({@link GeoHashPrecision} ) to calculate
 * which GeoHash rectangles have to be searched in, wo be sure, that all
 * geohashed which are inside of the Bounding Box are listet
 * 
 * 
 */
public class GeoHashBoundingBoxQuery implements Serializable{
    private static final long serialVersionUID = 9223256928940522683L;
    /**
     * Never empty once the constructor returns: the center hash is always added first.
     */
    private List<GeoHash> searchHashes = new ArrayList<GeoHash>(4);
    /**
     * Null until the first addHash, then the union of all search cells.
     */
    private BoundingBox boundingBox;

    public GeoHashBoundingBoxQuery(BoundingBox bbox) {
        int bitPrecision = GeoHashPrecision.precisionFor(bbox);
        WGS84Point centerPoint = bbox.getCenterPoint();

        GeoHash centerHash = GeoHash.withBitPrecision(centerPoint.getLatitude(),centerPoint.getLongitude(), bitPrecision);
        // One cell covers the box only if both opposite corners fall inside it.
        if (coversBox(centerHash, bbox)) {
            addHash(centerHash);
        } else {
            // Otherwise the center cell is kept and only the neighbours that touch the box are
            // added. A cell is at least box-sized, so the box cannot reach past them.
            addHashesAround(centerHash, bbox);
        }

    }

    private void addHash(GeoHash hash) {
        if (boundingBox == null) {
            // The first box is copied, so later expandToInclude calls do not grow the hash's own
            // box.
            boundingBox = new BoundingBox(hash.getBoundingBox());
        } else {
            boundingBox.expandToInclude(hash.getBoundingBox());
        }

        searchHashes.add(hash);
    }

    private void addHashesAround(GeoHash centerHash, BoundingBox bbox) {
        addHash(centerHash);
        for (GeoHash adjacent : centerHash.getAdjacent()) {
            // The contains check keeps a neighbour from being listed twice.
            if (adjacent.getBoundingBox().intersects(bbox) && !searchHashes.contains(adjacent)) {
                addHash(adjacent);
            }
        }
    }

    /*
     * check whether the current hash contains the whole BoundingBox
     */
    private boolean coversBox(GeoHash centerHash, BoundingBox bbox) {
        if (!centerHash.contains(bbox.getUpperLeft()) || !centerHash.contains(bbox.getLowerRight())) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * check whether the Hash is inside of the {@link GeoHashBoundingBoxQuery} area
     */
    public boolean contains(GeoHash searchHash) {
        for (GeoHash geoHash : this.searchHashes) {
            // Matches when the given hash lies inside any search cell, so hashes finer than the
            // cells still match.
            if (searchHash.within(geoHash)) {
                return true;
            }
        }

        return false;
    }

    /**
     * get all Hashes which contain the {@link GeoHashBoundingBoxQuery} area
     */
    public List<GeoHash> getSearchHashes() {
        // This is the live list, not a copy; changes to it change the query.
        return searchHashes;
    }

    public String getWktBox() {
        // WKT order is longitude then latitude, min corner first.
        return "BOX(" + boundingBox.getMinLon() + " " + boundingBox.getMinLat() + "," + boundingBox.getMaxLon() + " "
                + boundingBox.getMaxLat() + ")";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (GeoHash geoHash : searchHashes) {
            sb.append(geoHash);
            sb.append("\n");
        }

        return sb.toString();
    }

    public boolean contains(WGS84Point point) {
    	// Encoded at 64 bits so the point is finer than every search cell and is checked with
    	// within.
    	boolean ckpiont = contains(GeoHash.withBitPrecision(point.getLatitude(),point.getLongitude(), 64));
        return ckpiont;
    }

}
