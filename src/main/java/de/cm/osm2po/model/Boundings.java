package de.cm.osm2po.model;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
* <p>A multi boundings constrains,
* that reflects the <code>multipolygon</code> tag in Osm objects or
* the bound(s) in poly files.<br/>
* At the costs of some extra computing time for any check
* it is possible to gain serious better results in complex cases
* at detecting matching coords.<br/>
* Supposing that we have one or more outer boundings (to interest) and
* some inner boundings (to exclude).
*/
public class Boundings {

    private int nInners;
    private int nOuters;

    private Bounding[] inners = new Bounding[0];
    private Bounding[] outers = new Bounding[1];

    /**
     * Creates an empty instance.
     */
    public Boundings() {}

    /**
     * Std Poly-file syntax
     */
    public Boundings(String strPoly, boolean longitudeFirst) {
        this();
        parse(strPoly, longitudeFirst);
    }

    /**
     * Add an outer <code>Bounding</code> instance
     * to this boundings instance. This insure that
     * a matching coordinate must be <code>contained</code>
     * in at least one of all possible outers.
     * @param bounding
     */
    public final void addOuter(Bounding bounding) {
        if (null == bounding) {
            return;
        }
        if (nOuters >= outers.length) {
            outers = Arrays.copyOf(outers, outers.length * 2 + 1);
        }
        outers[nOuters++] = bounding;
    }

    /**
     * Add an inner <code>Bounding</code> instance
     * to this boundings instance. This insure that
     * a matching coordinate must not be <code>contained</code>
     * in any inner area.
     * @param bounding
     */
    public final void addInner(Bounding bounding) {
        if (null == bounding) {
            return;
        }
        if (nInners >= inners.length) {
            inners = Arrays.copyOf(inners, inners.length * 2 + 1);
        }
        inners[nInners++] = bounding;
    }

    /**
     * May <code>inner</code> to be <code>true</code> to
     * indicate if the given <code>Bounding</code> instance
     * is an <i>inner</i> area.
     */
    public final void add(Bounding bounding, boolean inner) {
        if (inner) {
            addInner(bounding);
        } else {
            addOuter(bounding);
        }
    }

    public final boolean contains(double lat, double lon) {
        boolean contains = false;
        for (int i = 0; i < nOuters; i++) {
            if (outers[i].contains(lat, lon)) {
                contains = true;
                break;
            }
        }
        if(contains) {
            for (int i = 0; i < nInners; i++) {
                if (inners[i].contains(lat, lon)) {
                    contains = false;
                    break;
                }
            }
        }
        return contains;
    }

    protected void parse(String strPoly, boolean longitudeFirst) {

        if (null == strPoly) return;

        final BufferedReader reader = new BufferedReader(new StringReader(strPoly));
        final LatLons points = new LatLons();

        boolean isInner = false;
        String line = null;

        try {
            while ((line = reader.readLine()) != null) {
                StringTokenizer tokens = new StringTokenizer(line, " ,\t");
                while (tokens.hasMoreTokens()) {
                    try {
                        String nextFirst = tokens.nextToken();
                        if( (1 == nextFirst.length())
                                && (('+' == nextFirst.charAt(0)) || ('-' == nextFirst.charAt(0)))) {
                            if (points.getSize() > 0) {
                                add(new Bounding(points), isInner);
                            }
                            points.clear();
                            isInner = ('-' == nextFirst.charAt(0));
                            continue;
                        }
                        double lat = Double.parseDouble(nextFirst);
                        double lon = Double.parseDouble(tokens.nextToken());
                        if (longitudeFirst) {
                            points.append(lon, lat);
                        } else {
                            points.append(lat, lon);
                        }
                    } catch (NoSuchElementException nse) {
                        // ignore
                        break;
                    } catch (NumberFormatException nfe) {
                        if (points.getSize() > 0) {
                            add(new Bounding(points), isInner);
                        }
                        points.clear();
                        isInner = line.trim().startsWith("!");
                        break;
                    }
                }
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (points.getSize() > 0) {
            add(new Bounding(points), isInner);
        }
    }

    @Override
    public String toString() {
        String s = "";
        if (nOuters > 0) {
            for (int i = 0; i < nOuters; i++) {
                s += (i == 0 ? "" : "\n") + "Outer[" + i + "] " + outers[i];
            }
        } else {
            s += "Outer[0] not found";
        }
        if (nInners > 0) {
            for (int i = 0; i < nInners; i++) {
                s += "\n" + "Inner[" + i + "] " + inners[i];
            }
        }
        return s;
    }

}
