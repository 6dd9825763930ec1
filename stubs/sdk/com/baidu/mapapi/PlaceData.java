// Stand-in helper (no such class in the Baidu SDK): reads the device position and known places from baidu-places.json.
package com.baidu.mapapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PlaceData {
    /** Places farther than this from a point do not count as its address. */
    public static final double MAX_DISTANCE_METERS = 20000;

    public static class Place {
        public final double lat, lng;
        public final String address, city, district;

        Place(double lat, double lng, String address, String city, String district) {
            this.lat = lat;
            this.lng = lng;
            this.address = address;
            this.city = city;
            this.district = district;
        }
    }

    /** The device position as {lat, lng}: the "baidu.device" property if set, otherwise the file's "device". */
    public static double[] device() {
        String prop = System.getProperty("baidu.device");
        if (prop != null && prop.trim().length() > 0) {
            String[] parts = prop.split(",");
            return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        }
        try {
            JSONObject d = read().getJSONObject("device");
            return new double[] {d.getDouble("lat"), d.getDouble("lng")};
        } catch (JSONException e) {
            throw new IllegalStateException("bad device entry in " + path(), e);
        }
    }

    /** The place nearest to the point, or null when none lies within MAX_DISTANCE_METERS. */
    public static Place nearest(double lat, double lng) {
        Place best = null;
        double bestDistance = 0;
        try {
            JSONArray places = read().getJSONArray("places");
            for (int i = 0; i < places.length(); i++) {
                JSONObject o = places.getJSONObject(i);
                Place p = new Place(o.getDouble("lat"), o.getDouble("lng"),
                        o.getString("address"), o.getString("city"), o.getString("district"));
                double d = distance(lat, lng, p.lat, p.lng);
                if (best == null || d < bestDistance) {
                    best = p;
                    bestDistance = d;
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException("bad places list in " + path(), e);
        }
        if (best == null || bestDistance > MAX_DISTANCE_METERS)
            return null;
        return best;
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static String path() {
        return System.getProperty("baidu.places", "stubs/baidu-places.json");
    }

    private static JSONObject read() {
        String path = path();
        try {
            InputStream in = new FileInputStream(path);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0)
                    out.write(buf, 0, n);
                return new JSONObject(new String(out.toByteArray(), "UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        } catch (JSONException e) {
            throw new IllegalStateException("bad JSON in " + path, e);
        }
    }
}
