package de.cm.osm2po.misc;

import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.primitives.VarString;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * GeoJSON Builder meets Fluent Interface
 * <p>
 * Integrity is based on awareness of the developer.
 * Supported properties are Number, String and Object
 * <p>
 * Mini example how to create a line feature.
 * <p>
 * <code>
 * <pre>
 * GeoJsonBuilder gjb = new GeoJsonBuilder();
 *
 * String fcString = gjb
 *     .featureCollection()
 *     .addLine(fLatLons)   // add a feature
 *     .with("name", name)  // add some props
 *     .with("ranking", 53)
 *     .endWith()
 *     .addLine(tLatLons)   // add another feature
 *     .with("foo", "bar")
 *     .flush();            // clears bean, returns finished feature-collection string
 * </pre>
 * </code>
 */
public class GeoJsonBuilder {

    private StringBuilder sb;
    private Feature feature;
    private FeatureCollection featureCollection;
    private GeometryCollection geometryCollection;

    private boolean fOpen, pOpen, fcOpen, fcNext, gcOpen, gcNext;

    public GeoJsonBuilder() {
        sb = new StringBuilder(4096);
        feature = new Feature();
        featureCollection = new FeatureCollection();
        geometryCollection = new GeometryCollection();
    }

    /**
     * Fast reset without creating new object.
     */
    public void reset() {
        gcNext = fcNext = pOpen = fOpen = fcOpen = gcOpen = false;
        sb.setLength(0);
    }

    /**
     * @return Current string value of geoJSON-builder
     */
    public String toString() {
        String s = sb.toString();
        if (fOpen || pOpen || fcOpen || gcOpen) {
            s += "...<FLUSH() MISSING>";
        }
        return s;
    }

    /**
     * this is for free-style use.
     * <p>
     * ensures the entire string of FC has been closed orderly and returns the buffered string
     * and clears the string-buffer.
     *
     * @return final GeoJSON
     */
    public final String flush() {
        closeFc();
        closeGc();
        final String s = toString();
        sb.setLength(0);
        return s;
    }

    /**
     * Represents a single point in space.
     *
     * @param latLon Lat/Lon of point.
     * @return this
     */
    public final GeoJsonBuilder pointGeometry(LatLon latLon) {
        openG("Point");
        geometry(latLon);
        closeG();
        return this;
    }

    /**
     * Represents a number of points in space.
     *
     * @param latLons Lat/Lons of points.
     * @return this
     */
    public final GeoJsonBuilder pointsGeometry(LatLons latLons) {
        openG("MultiPoint");
        geometry(latLons);
        closeG();
        return this;
    }

    /**
     * Represents a number sorted coordinates that make up a simple line.
     *
     * @param latLons Lat/Lons of the geometry.
     * @return this
     */
    public final GeoJsonBuilder lineGeometry(LatLons latLons) {
        openG("LineString");
        geometry(latLons);
        closeG();
        return this;
    }

    /**
     * Represents multiple lines.
     *
     * @param latLonsArr Lat/Lons of each line.
     * @return this
     */
    public final GeoJsonBuilder linesGeometry(LatLons[] latLonsArr) {
        openG("MultiLineString");
        geometry(latLonsArr);
        closeG();
        return this;
    }

    /**
     * Represents a polygon a line (first = last) consisting of two ore more points.
     *
     * @param latLonsArr First line is the outer ring, all others are holes..
     * @return this
     */
    public final GeoJsonBuilder polyGeometry(LatLons[] latLonsArr) {
        openG("Polygon");
        geometry(latLonsArr);
        closeG();
        return this;
    }

    /**
     * @param latLon Lat/Lons of the geometry.
     * @return Feature
     */
    public final Feature pointFeature(LatLon latLon) {
        openF();
        pointGeometry(latLon);
        return feature;
    }

    /**
     * @param latLons Lat/Lons of the geometry.
     * @return Feature
     */
    public final Feature pointsFeature(LatLons latLons) {
        openF();
        pointsGeometry(latLons);
        return feature;
    }

    /**
     * @param latLons Lat/Lons of the geometry.
     * @return Feature
     */
    public final Feature lineFeature(LatLons latLons) {
        openF();
        lineGeometry(latLons);
        return feature;
    }

    /**
     * @param latLonsArr Lat/Lons of the geometry.
     * @return Feature
     */
    public final Feature linesFeature(LatLons[] latLonsArr) {
        openF();
        linesGeometry(latLonsArr);
        return feature;
    }

    /**
     * @param latLonsArr First line is outer ring, others are holes.
     * @return Feature
     */
    public final Feature polyFeature(LatLons[] latLonsArr) {
        openF();
        polyGeometry(latLonsArr);
        return feature;
    }

    /**
     * @return FeatureCollection
     */
    public final FeatureCollection featureCollection() {
        openFc();
        return featureCollection;
    }

    /**
     * @return GeometryCollection
     */
    public final GeometryCollection geometryCollection() {
        openGc();
        return geometryCollection;
    }

    /*
     *   BUILDER
     */

    private void openFc() {
        fcOpen = true;
        sb.append("{\"type\":\"FeatureCollection\",\"features\":[");
    }

    private void closeFc() {
        closeF();
        if (fcOpen) {
            sb.append("]}");
            fcOpen = fcNext = false;
        }
    }

    private void openGc() {
        gcOpen = true;
        sb.append("{\"type\":\"GeometryCollection\",\"geometries\":[");
    }

    private void closeGc() {
        if (gcOpen) {
            sb.append("]}");
            gcOpen = gcNext = false;
        }
    }

    private void openF() {
        fOpen = true;
        sb.append("{\"type\":\"Feature\",\"geometry\":");
    }

    private void closeF() {
        closeP();
        if (fOpen) {
            sb.append('}');
            fOpen = false;
        }
    }

    private void openP() {
        pOpen = true;
        sb.append("\"properties\":{");
    }

    private void closeP() {
        if (pOpen) {
            sb.append('}');
            pOpen = false;
        }
    }

    private void openG(String type) {
        sb.append("{\"type\":\"").append(type).append("\",\"coordinates\":[");
    }

    private void closeG() {
        sb.append("]}");
    }

    /*
     *   OBJECTS
     */

    public class Feature {
        private Feature() {
        }

        /**
         * Ends the string-buffer, creates final string and cleans the string-buffer.
         *
         * @return GeoJSON String
         */
        public final String flush() {
            return GeoJsonBuilder.this.flush();
        }

        /**
         * NOT a JSON string, this method can be called several times and could reveal the current status.
         *
         * @return Current JSON string.
         */
        public String toString() {
            return GeoJsonBuilder.this.toString();
        }

        private void appendKey(String key) {
            sb.append(',');
            if (!pOpen) {
                openP();
            }
            sb.append('"').append(key).append('"').append(':');
        }

        /**
         * Adds a number-value.
         *
         * @param key NUll values can be passed.
         * @param val Null values will append a null as string.
         * @return this
         */
        public final Feature with(String key, Number val) {
            appendKey(key);
            if (null == val) {
                sb.append("null");
            } else {
                sb.append(val.toString());
            }
            return this;
        }

        /**
         * Adds a var-string attributes
         *
         * @param key Json key
         * @param val null can be passed.
         * @return this
         */
        public final Feature with(String key, VarString val) {
            if (null == val) {
                return with(key, (String) null);
            }
            return with(key, val.toString());
        }

        /**
         * Adds a string-value.
         *
         * @param key Null values can be passed.
         * @param val Null values interpreted as empty-string.
         * @return this
         */
        public final Feature with(String key, String val) {
            appendKey(key);
            sb.append(JsonBuilder.toJsonQuoted(val));
            return this;
        }

        /**
         * Adds an object-value.
         *
         * @param key Null values can be passed.
         * @param obj Null values are skipped.
         * @return this
         */
        public final Feature with(String key, Object obj) {
            if (obj != null) {
                appendKey(key);
                sb.append(JsonBuilder.build(obj));
            }
            return this;
        }

        public final Feature with(Properties p) {
            Iterator<Map.Entry<Object, Object>> it = p.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Object, Object> entry = it.next();
                String key = entry.getKey().toString();
                String val = entry.getValue().toString();
                with(key, val);
            }
            return this;
        }

        /**
         * Ends the feature and returns the collection if within a featurecollection, otherwise null.
         *
         * @return FeatureCollection if within a collection else null.
         */
        public final FeatureCollection endWith() {
            closeF();
            return fcOpen ? featureCollection : null;
        }
    }

    public class FeatureCollection {

        private FeatureCollection() {
        }

        /**
         * Ends the string-buffer, creates final string and cleans the string-buffer.
         *
         * @return GeoJSON String
         */
        public final String flush() {
            return GeoJsonBuilder.this.flush();
        }

        /**
         * NOT a JSON string, this method can be called several times and could reveal the current status.
         *
         * @return Current JSON string.
         */
        public String toString() {
            return GeoJsonBuilder.this.toString();
        }

        /**
         * Creates a feature with a geometry point
         *
         * @param latLon Lat/Lons of the geometry.
         * @return Feature
         */
        public final Feature addPoint(LatLon latLon) {
            nextF();
            return pointFeature(latLon);
        }

        /**
         * Creates a feature with a geometry multi-point
         *
         * @param latLons Lat/Lons of the geometry.
         * @return Feature
         */
        public final Feature addPoints(LatLons latLons) {
            nextF();
            return pointsFeature(latLons);
        }

        /**
         * Creates a feature with a geometry line.
         *
         * @param latLons Lat/Lons of the geometry.
         * @return Feature
         */
        public final Feature addLine(LatLons latLons) {
            nextF();
            return lineFeature(latLons);
        }

        /**
         * Creates a feature with a geometry multi-line.
         *
         * @param latLonsArr Lat/Lons of the geometry.
         * @return Feature
         */
        public final Feature addLines(LatLons[] latLonsArr) {
            nextF();
            return linesFeature(latLonsArr);
        }

        /**
         * Creates a feature with a geometry polygon.
         *
         * @param latLonsArr First line is the outer ring, all others are holes
         * @return Feature
         */
        public final Feature addPoly(LatLons[] latLonsArr) {
            nextF();
            return polyFeature(latLonsArr);
        }

        private void nextF() {
            closeF();
            if (fcNext) {
                sb.append(",");
            } else {
                fcNext = true;
            }
        }
    }

    public class GeometryCollection {

        private GeometryCollection() {
        }

        /**
         * Ends the string-buffer, creates final string and cleans the string-buffer.
         *
         * @return GeoJSON String
         */
        public final String flush() {
            return GeoJsonBuilder.this.flush();
        }

        /**
         * NOT a JSON string, this method can be called several times and could reveal the current status.
         *
         * @return Current JSON string.
         */
        public String toString() {
            return GeoJsonBuilder.this.toString();
        }

        public final GeometryCollection addPoint(LatLon latLon) {
            nextG();
            pointGeometry(latLon);
            return GeometryCollection.this;
        }

        public final GeometryCollection addPoints(LatLons latLons) {
            nextG();
            pointsGeometry(latLons);
            return GeometryCollection.this;
        }

        public final GeometryCollection addLine(LatLons latLons) {
            nextG();
            lineGeometry(latLons);
            return GeometryCollection.this;
        }

        public final GeometryCollection addPoly(LatLons[] latLonsArr) {
            nextG();
            polyGeometry(latLonsArr);
            return GeometryCollection.this;
        }

        private void nextG() {
            if (gcNext) {
                sb.append(",");
            } else {
                gcNext = true;
            }
        }
    }

    private void geometry(LatLon latLon) {
        sb.append(latLon.getLon()).append(',').append(latLon.getLat());
    }

    private void geometry(LatLons latLons) {
        int n = latLons.getSize();
        long coord;
        for (int i = 0; i < n; i++) {
            coord = latLons.getCoord(i);
            if (i > 0) {
                sb.append(',');
            }
            sb.append('[');
            sb.append(LatLon.lonOf(coord)).append(',').append(LatLon.latOf(coord));
            sb.append(']');
        }
    }

    private void geometry(LatLons[] latLonsArr) {
        sb.append('[');
        for (int i = 0; i < latLonsArr.length; i++) {
            if (i > 0) {
                sb.append("],[");
            }
            geometry(latLonsArr[i]);
        }
        sb.append(']');
    }
}
