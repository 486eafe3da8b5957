/*
 * Names detail kinds; isTour is true only for the exact, case-sensitive names tour, routingTour
 * and gpxtrack.
 */
package de.mirorix.objects;

public enum DetailedTourOrPoiType {
    tour, gpxtrack, routingTour, skiresort, poi, hut;

    public static boolean isTour(String type) {
        return tour.name().equals( type ) || routingTour.name().equals( type ) || gpxtrack.name().equals( type );
    }
}
