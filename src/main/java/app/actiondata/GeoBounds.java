package app.actiondata;

import android.location.Location;

import com.google.android.gms.maps.model.LatLngBounds;

/** A latitude/longitude box to search in: a map's visible region, or a radius around a location. */
public class GeoBounds {
    private static final double KM_PER_DEGREE = 111.32;

    private final double minLatitude, maxLatitude, minLongitude, maxLongitude;

    private GeoBounds(double minLatitude, double maxLatitude, double minLongitude, double maxLongitude) {
        this.minLatitude = minLatitude;
        this.maxLatitude = maxLatitude;
        this.minLongitude = minLongitude;
        this.maxLongitude = maxLongitude;
    }

    /** The visible region's box (the location is not needed for it). */
    public static GeoBounds fromBounds(Location location, LatLngBounds bounds) {
        return new GeoBounds(bounds.southwest.latitude, bounds.northeast.latitude,
                bounds.southwest.longitude, bounds.northeast.longitude);
    }

    /** The box that holds the circle of the given radius around the location. */
    public static GeoBounds fromRadius(Location location, Distance radius) {
        double latDelta = radius.getKilometres() / KM_PER_DEGREE;
        double lngDelta = latDelta / Math.max(Math.cos(Math.toRadians(location.getLatitude())), 1e-6);
        return new GeoBounds(location.getLatitude() - latDelta, location.getLatitude() + latDelta,
                location.getLongitude() - lngDelta, location.getLongitude() + lngDelta);
    }

    public double getMinLatitude() {
        return minLatitude;
    }

    public double getMaxLatitude() {
        return maxLatitude;
    }

    public double getMinLongitude() {
        return minLongitude;
    }

    public double getMaxLongitude() {
        return maxLongitude;
    }
}
