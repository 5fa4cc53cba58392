package de.cm.osm2po.model;

import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.misc.Utils;

import java.util.Arrays;

/**
 * Axis aligned bounding box with optional polygon mask.
 */
public class Bounding {

    private double minLat;
    private double minLon;
    private double maxLat;
    private double maxLon;
    private double[] polyLats;
    private double[] polyLons;

    /**
     * Creates an instance covering the whole earth.
     */
    public Bounding() {
        minLat = -90.0;
        minLon = -180.0;
        maxLat = 90.0;
        maxLon = 180.0;
        polyLats = null;
        polyLons = null;
    }

    /**
     * Creates an instance with coordinates of the tile box.
     */
    public Bounding(int x, int y, int zoom) {
        minLat = GeoUtils.tile2lat(y + 1, zoom);
        minLon = GeoUtils.tile2lon(x, zoom);
        maxLat = GeoUtils.tile2lat(y, zoom);
        maxLon = GeoUtils.tile2lon(x + 1, zoom);
    }

    /**
     * @return LatLon at center of the bounding box.
     */
    public LatLon calcBoxCenter() {
        return new LatLon((maxLat + minLat) / 2.0, (maxLon + minLon) / 2.0);
    }

    /**
     * Grow bounding box to embrace the LatLon specified.
     */
    public void grow(LatLon latLon) {
       grow(latLon.getLat(), latLon.getLon());
    }

    /**
     * Grow bounding box to embrace the lat/lon coordinates specified.
     */
    public void grow(double lat, double lon) {
        if (lat < minLat) minLat = lat;
        if (lon < minLon) minLon = lon;
        if (lat > maxLat) maxLat = lat;
        if (lon > maxLon) maxLon = lon;
    }

    /**
     * Instantiate this class from a polygon. The surrounding bounding box is
     * derived from the given polygon.
     *
     * @param polygon LatLons instance to describe this bounding
     */
    public Bounding(LatLons polygon) {

        if (null == polygon) {
            throw new IllegalArgumentException("shape must not be null");
        }

        if (polygon.getSize() < 2) {
            throw new IllegalArgumentException("shape must contain at least two points");
        }

        if (2 == polygon.getSize()) {
            long c0 = polygon.getCoord(0);
            long c1 = polygon.getCoord(1);
            createBoundingBox(LatLon.latOf(c0), LatLon.lonOf(c0), LatLon.latOf(c1), LatLon.lonOf(c1));
        } else {
            double minLat = 90.0;
            double minLon = 180.0;
            double maxLat = -90.0;
            double maxLon = -180.0;
            double lat, lon;
            long[] coords = polygon.getCoords();

            // close the ring if necessary
            int n = coords.length;
            if (coords[n - 1] != coords[0]) {
                n++;
                coords = Arrays.copyOf(coords, n);
                coords[n - 1] = coords[0];
            }

            polyLats = new double[n];
            polyLons = new double[n];
            for (int i = 0; i < n; i++) {
                lat = LatLon.latOf(coords[i]);
                lon = LatLon.lonOf(coords[i]);
                polyLats[i] = lat;
                polyLons[i] = lon;
                if (lat < minLat) minLat = lat;
                if (lon < minLon) minLon = lon;
                if (lat > maxLat) maxLat = lat;
                if (lon > maxLon) maxLon = lon;
            }

            createBoundingBox(minLat, minLon, maxLat, maxLon);
        }
    }

    /**
     * Instantiates this class from a bounding box, given by two points describing
     * bottom left and top right of the box.
     *
     * @param bottomLeft Bottom left corner of the box.
     * @param topRight Top right corner of the box.
     */
    public Bounding(LatLon bottomLeft, LatLon topRight) {
        createBoundingBox(bottomLeft, topRight);
    }

    /**
     * Instantiates this class from a bounding box, given by two points describing
     * bottom left and top right of the box.
     *
     *
     * @param minLat Minimum latitude as double value (bottom left).
     * @param minLon Minimum longitude as double value (bottom left).
     * @param maxLat Maximum latitude as double value (top right).
     * @param maxLon Maximum longitude as double value (top right).
     */
    public Bounding(double minLat, double minLon, double maxLat, double maxLon) {
        createBoundingBox(minLat, minLon, maxLat, maxLon);
    }

    /**
     * @return <code>true</code> if the LatLons is within this bounding.
     */
    public boolean contains(LatLons latLons) {
        return contains(latLons.getCoords());
    }

    /**
     * @return <code>true</code> if the coords are within this bounding.
     */
    public boolean contains(long[] coords) {
        if (null == coords) {
            return false;
        }
        for (int i = 0; i < coords.length; i++) {
            if (!contains(LatLon.latOf(coords[i]), LatLon.lonOf(coords[i]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return <code>true</code> if the coord are within this bounding.
     */
    public boolean contains(long coord) {
        return contains(LatLon.latOf(coord), LatLon.lonOf(coord));
    }

    /**
     * @return <code>true</code> if the given lat/lon are within this bounding.
     */
    public boolean contains(LatLon latLon) {
        return contains(latLon.getLat(), latLon.getLon());
    }

    /**
     * @return <code>true</code> if the given lat/lon are within this bounding.
     */
    public boolean contains(double lat, double lon) {
        if(!boundingBoxContains(lat, lon)) {
            return false;
        }
        if (null == polyLats) {
            return true;
        }
        // Even-odd ray casting point in polygon test
        int n = polyLats.length;
        boolean polygonContains = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            final double lati = polyLats[i];
            final double loni = polyLons[i];
            final double latj = polyLats[j];
            final double lonj = polyLons[j];
            //noinspection SimplifiableIfStatement
            if (((lati > lat) != (latj > lat))
                    && (lon < (lonj - loni) * (lat - lati) / (latj - lati) + loni)) {
                polygonContains = !polygonContains;
            }
        }
        return polygonContains;
    }

    private boolean boundingBoxContains(double lat, double lon) {
        if (lat < minLat) return false;
        if (lon < minLon) return false;
        if (lat > maxLat) return false;
        if (lon > maxLon) return false;
        return true;
    }

    private void createBoundingBox(
            LatLon bottomLeft, LatLon topRight) {
        createBoundingBox(bottomLeft.getLat(), bottomLeft.getLon(), topRight.getLat(), topRight.getLon());
    }

    private void createBoundingBox(double minLat, double minLon, double maxLat, double maxLon) {

        if (minLat < -90.0 || minLat > 90.0 || maxLat < -90.0 || maxLat > 90.0
                || minLon < -180.0 || minLon > 180.0 || maxLon < -180.0 || maxLon > 180.0) {
            throw new IllegalArgumentException("Coordinates not on earth");
        }

        if (minLat > maxLat || minLon > maxLon) {
            throw new IllegalArgumentException("First coord must be smaller then second");
        }

        this.minLat = minLat;
        this.minLon = minLon;
        this.maxLat = maxLat;
        this.maxLon = maxLon;
    }

    /**
     * @return String representation for debug.
     */
    @Override
    public String toString() {
        String s = "B(" + Utils.roundE5(minLat) + "," + Utils.roundE5(minLon) + "," + Utils.roundE5(maxLat) + ","
                + Utils.roundE5(maxLon) + ")";
        if (polyLats != null) {
            int n = polyLats.length;
            s += "P[" + n + "](" + Utils.roundE7(polyLats[0]) + ",...)";
        }
        return s;
    }

    public static void main(String[] args) {
        Bounding bbox = new Bounding(0, 1, 1);
        System.out.println(bbox);
    }

}
