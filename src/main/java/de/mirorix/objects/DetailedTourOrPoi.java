/*
 * Holds the detail view of a tour or point of interest, as built by
 * DetailedWebTourOrPoi.transform, on top of the base fields of TourOrPoi. Most members only store
 * and return values with no checks or copying, so nested objects handed in stay shared with
 * whoever passed them. Two methods derive values: isADACExclusiveTour tests the meta author and
 * source names against two fixed names, and getPolylineColor turns the stroke color string into an
 * Android color int with a default. getPolylineColor can also rewrite strokeColor in place, so the
 * field's later value depends on whether it has been called.
 */
package de.mirorix.objects;

import android.graphics.Color;

public class DetailedTourOrPoi extends TourOrPoi {

    /**
     * Tour texts; transform fills shortText only for tours, and longText for tours and every other
     * kind.
     */
    private String shortText;
    private String longText;
    //tour
    private String startingPointDescr;
    /**
     * These tour descriptions are copied by transform only in its tour branch and stay null for
     * other kinds.
     */
    private String destination;
    private String directions;
    private String gettingThere;
    private String parking;
    private String publicTransit;
    private String tip;
    private String equipment;
    private String safetyGuidelines;
    private String additionalInformation;

    /**
     * For tours transform stores the web object's geometry string here unchanged; for other kinds
     * it parses that string into latitude and longitude instead and leaves this null.
     */
    private String geometry;
    /**
     * Contact and opening details are filled by transform only for non-tour kinds.
     */
    private String phone;
    private String fax;
    private String email;
    private String homepage;
    private String businessHours;
    private String fee;

    /**
     * Nested objects are stored by reference as passed in; transform hands over the web object's
     * own instances, so changes to one are seen through the other.
     */
    private Properties properties;
    private Pois pois;
    private Images images;
    private ElevationProfile elevationProfile;
    private Exposition exposition;
    private RiskPotential riskPotential;
    private Address address;
    private Meta meta;
    private String audio;
    private String video;

    /**
     * Rating and elevation values default to 0. transform copies condition, qualityOfExperience,
     * landscape and technique from the rating when one exists, sets ascent and descent from the
     * elevation or to 0, and never sets altitude.
     */
    private int condition;
    private int qualityOfExperience;
    private int landscape;
    private int altitude;
    private int ascent;
    private int descent;
    private int technique;

    /**
     * Routing data is not set by transform and is only stored for callers.
     */
    private RoutingContainer routingContainer;
    private String routingNetwork;

    //gpx_track
	private String strokeColor;

    /**
     * Milliseconds since the epoch at which transform built this object, from
     * System.currentTimeMillis().
     */
    private long extractionTime;

    public RoutingContainer getRoutingContainer() {
        return routingContainer;
    }

    public void setRoutingContainer(RoutingContainer routingContainer) {
        this.routingContainer = routingContainer;
    }

    public String getRoutingNetwork() {
        return routingNetwork;
    }

    public void setRoutingNetwork(String network) {
        this.routingNetwork = network;
    }

    public String getAudio() {
        return audio;
    }

    public String getVideo() {
        return video;
    }

    public void setAudio(String url) {
        this.audio = url;
    }

    public void setVideo(String url) {
        this.video = url;
    }


    public int getAltitude() {
        return altitude;
    }


    public void setAltitude(int altitude) {
        this.altitude = altitude;
    }

    public int getCondition() {
        return condition;
    }

    public int getTechnique() {
        return technique;
    }

    public int getDescent() {

        return descent;
    }

    public void setDescent(int descent) {
        this.descent = descent;
    }

    public int getAscent() {
        return ascent;
    }

    public void setAscent(int ascent) {
        this.ascent = ascent;
    }

    public int getQualityOfExperience() {
        return qualityOfExperience;
    }

    public int getLandscape() {
        return landscape;
    }

    public String getShortText() {
        return shortText;
    }

    public String getLongText() {
        return longText;
    }

    /**
     * Returns the starting point description text, not a coordinate; the web object's starting
     * coordinate goes into the base latitude and longitude instead.
     */
    public String getStartingPoint() {
        return this.startingPointDescr;
    }

    public String getDestination() {
        return this.destination;
    }

    public String getDirections() {
        return this.directions;
    }

    public String getGettingThere() {
        return this.gettingThere;
    }

    public String getParking() {
        return this.parking;
    }

    public String getPublicTransit() {
        return this.publicTransit;
    }

    public String getTip() {
        return this.tip;
    }

    public String getEquipment() {
        return this.equipment;
    }

    public String getSafetyGuidelines() {
        return this.safetyGuidelines;
    }

    public String getAdditionalInformation() {
        return this.additionalInformation;
    }

    public String getGeometry() {
        return this.geometry;
    }

    public String getPhone() {
        return this.phone;
    }

    public String getFax() {
        return this.fax;
    }

    public String getEmail() {
        return this.email;
    }

    public String getHomepage() {
        return this.homepage;
    }

    public String getBusinessHours() {
        return this.businessHours;
    }

    /**
     * Backed by the field fee; setFees writes the same field.
     */
    public String getFees() {
        return this.fee;
    }

    public Properties getProperties() {
        return properties;
    }

    public Pois getPois() {
        return pois;
    }

    public Images getImages() {
        return images;
    }

    public ElevationProfile getElevationProfile() {
        return elevationProfile;
    }

    public Meta getMeta() {
        return meta;
    }

    public Exposition getExposition() {
        return exposition;
    }

    public RiskPotential getRiskPotential() {
        return riskPotential;
    }

    public Address getAddress() {
        return address;
    }

    public void setCondition(int condition) {
        this.condition = condition;
    }


    public void setTechnique(int technique) {
        this.technique = technique;
    }


    public void setQualityOfExperience(int qualityOfExperience) {
        this.qualityOfExperience = qualityOfExperience;
    }

    public void setLandscape(int landscape) {
        this.landscape = landscape;
    }

    public void setShortText(String shortText) {
        this.shortText = shortText;
    }

    public void setLongText(String longText) {
        this.longText = longText;
    }

    public void setStartingPoint(String startingPoint) {
        this.startingPointDescr = startingPoint;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setDirections(String directions) {
        this.directions = directions;
    }

    public void setGettingThere(String gettingThere) {
        this.gettingThere = gettingThere;
    }

    public void setParking(String parking) {
        this.parking = parking;
    }

    public void setPublicTransit(String publicTransit) {
        this.publicTransit = publicTransit;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public void setEquipment(String equipment) {
        this.equipment = equipment;
    }

    public void setSafetyGuidelines(String safetyGuidelines) {
        this.safetyGuidelines = safetyGuidelines;
    }

    public void setAdditionalInformation(String additionalInformation) {
        this.additionalInformation = additionalInformation;
    }

    public void setGeometry(String geometry) {
        this.geometry = geometry;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setHomepage(String homepage) {
        this.homepage = homepage;
    }

    public void setBusinessHours(String businessHours) {
        this.businessHours = businessHours;
    }

    public void setFees(String fee) {
        this.fee = fee;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public void setPois(Pois pois) {
        this.pois = pois;
    }

    public void setImages(Images images) {
        this.images = images;
    }

    public void setElevationProfile(ElevationProfile elevationProfile) {
        this.elevationProfile = elevationProfile;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    public void setExposition(Exposition exposition) {
        this.exposition = exposition;
    }

    public void setRiskPotential(RiskPotential p) {
        this.riskPotential = p;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public long getExtractionTime() {
        return extractionTime;
    }

    public void setExtractionTime(long extractionTime) {
        this.extractionTime = extractionTime;
    }


    /**
     * Returns false without meta. Otherwise true when the meta author or the meta source name
     * exactly equals one of two fixed names, compared case-sensitively; a missing source or a null
     * name just skips that side.
     */
    public boolean isADACExclusiveTour() {
        if (meta == null) {
            return false;
        }
        String authorString = meta.getAuthor();
        String sourceString = null;
        Source source = meta.getSource();
        if (source != null) {
            sourceString = source.getName();
        }
        // && binds tighter than ||, so this reads as (author matches) || (source matches); either
        // side alone is enough.
        if (authorString != null && (authorString.equals("adac-bike-touren") || authorString.equals("ADAC Bike-Touren")) || sourceString != null
                && (sourceString.equals("adac-bike-touren") || sourceString.equals("ADAC Bike-Touren"))) {
            return true;
        }
        return false;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(String strokeColor) {
        this.strokeColor = strokeColor;
    }


    /**
     * Returns an ARGB color int for drawing the track line. A 7-character value such as #1a2b3c
     * becomes #c81a2b3c, alpha 0xc8 = 200 of 255, and that longer string is written back to
     * strokeColor, so later calls see 9 characters and parse it as is. Null or other lengths fall
     * back to a reddish color (255, 50, 50) with the same alpha 200.
     */
    public int getPolylineColor() {
        int plColor;
        // valid color string of 7 or 9 characters
        if (strokeColor != null && (strokeColor.length() == 7 || strokeColor.length() == 9)) {
            // if no alpha value is set for strokeColor, set about 80 % opacity
            if (strokeColor.length() == 7)
                strokeColor = strokeColor.replace("#", "#c8"); // c8 ~ alpha 80%
            // parseColor throws IllegalArgumentException for text it cannot read; the catch
            // substitutes the same fallback color.
            try {
                plColor = Color.parseColor(strokeColor);
            } catch (Exception e) {
                e.printStackTrace();
                plColor = Color.argb(200, 255, 50, 50);
            }
        } else
            plColor = Color.argb(200, 255, 50, 50);
        return plColor;
    }
}
