/*
 * Holds a tour or point of interest as received from the web, with detail fields on top of
 * WebTourOrPoi, and converts it into a DetailedTourOrPoi through transform. transform picks one of
 * two branches by the frontend type: tours copy coordinates, time, elevation, ratings, texts and
 * tour objects, while other kinds parse a coordinate out of the geometry string and copy contact
 * details. Both branches then copy shared data: meta and source ids, the top label, category and
 * icon name, primary image, region ids, the first audio and video URL, and a creation timestamp.
 * The rest of the class is plain getters and setters.
 */
package de.mirorix.objects;

import java.util.ArrayList;

public class DetailedWebTourOrPoi extends WebTourOrPoi {

    /**
     * Text fields; transform copies shortText and the tour descriptions only for tours, longText
     * for every kind.
     */
    private String shortText;
    private String longText;
    //tour
    private String startingPointDescr;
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
     * Contact fields, copied by transform only for non-tour kinds.
     */
    private String phone;
    private String fax;
    private String email;
    private String homepage;
    private String businessHours;
    private String fee;

    /**
     * Detail objects handed over as is by transform; properties, pois, elevationProfile,
     * exposition and riskPotential go out only for tours, address only for other kinds, images for
     * both.
     */
    private Properties properties;
    private Pois pois;
    private Images images;
    private ElevationProfile elevationProfile;
    private Exposition exposition;
    private RiskPotential riskPotential;
    private Address address;

    /**
     * elevation and lineOptions are read only for tours; media is read for every kind.
     */
    private Elevation elevation;
    private Media media;
    private LineOptions lineOptions;


    /**
     * Builds a new DetailedTourOrPoi on each call, passing nested objects by reference rather than
     * copying them. Missing parts fall back to 0 values or are left unset, except a malformed
     * non-tour geometry, which throws.
     */
    @Override
    public DetailedTourOrPoi transform() {
        DetailedTourOrPoi out = new DetailedTourOrPoi();
        // Id, title and type are copied for every kind; the type string also selects the branch
        // below.
        out.setId(getId());
        out.setTitle(getTitle());
        String frontendType = getFrontendtype();
        out.setType(frontendType);
        // "tour", gpxtrack and routingTour take this branch.
        if (DetailedTourOrPoiType.isTour(frontendType)) {
            // Without a starting point the coordinate becomes 0.0, 0.0 rather than staying unset.
            if (getStartingPoint() == null) {
                out.setLatitude(0.0);
                out.setLongitude(0.0);
            } else {
                out.setLatitude(getStartingPoint().getLat());
                out.setLongitude(getStartingPoint().getLon());
            }
            out.setLength(getLength());
            Time time = getTime();
            // Duration is taken in minutes from Time.getMin, 0 when absent.
            if (time == null) {
                out.setTime(0);
            } else {
                out.setTime(time.getMin());
            }
            if (elevation == null) {
                out.setAscent(0);
                out.setDescent(0);
            } else {
                out.setAscent(elevation.getAscent());
                out.setDescent(elevation.getDescent());
            }

            Rating rating = getRating();
            // With no rating, difficulty and the four rating ints keep their defaults.
            if (rating != null) {
                out.setDifficulty(rating.getDifficulty());
                out.setCondition(rating.getCondition());
                out.setQualityOfExperience(rating.getQualityOfExperience());
                out.setTechnique(rating.getTechnique());
                out.setLandscape(rating.getLandscape());
            }

            out.setShortText(shortText);
            out.setLongText(longText);

            out.setStartingPoint(startingPointDescr);
            out.setDestination(destination);
            out.setDirections(directions);
            out.setGettingThere(gettingThere);
            out.setParking(parking);
            out.setPublicTransit(publicTransit);
            out.setTip(tip);
            out.setEquipment(equipment);
            out.setSafetyGuidelines(safetyGuidelines);
            out.setAdditionalInformation(additionalInformation);
            // The tour geometry string is passed through unparsed.
            out.setGeometry(getGeometry());

            out.setProperties(properties);
            out.setPois(pois);
            out.setImages(images);
            out.setElevationProfile(elevationProfile);
            out.setExposition(exposition);
            out.setRiskPotential(riskPotential);
            // The stroke color is copied raw; DetailedTourOrPoi.getPolylineColor later checks and
            // parses it.
            if (lineOptions != null) {
                out.setStrokeColor(lineOptions.getStrokeColor());
            }
        } else {
            // Non-tour kinds, including skiresort, poi and hut, come here, as does any unknown or
            // null frontend type.
            out.setSkiresort(getSkiresort());
            String geometry = getGeometry();
            if (geometry == null) {
                out.setLatitude(0.0);
                out.setLongitude(0.0);
            } else {
                // geometry is "longitude,latitude"
                int k = 0;
                // Finds the first comma: for 11.57,48.13, k stops at 5, giving longitude 11.57 and
                // latitude 48.13. Without a comma charAt runs past the end and throws
                // StringIndexOutOfBoundsException, and a non-numeric part makes Double.valueOf
                // throw NumberFormatException; neither is caught here, so transform itself throws.
                while (geometry.charAt(k) != ',') {
                    k++;
                }
                double longitude = Double.valueOf(geometry.substring(0, k));
                double latitude = Double.valueOf(geometry.substring(k + 1, geometry.length()));
                out.setLatitude(latitude);
                out.setLongitude(longitude);
            }
            // Tour texts, tour objects and ratings stay unset for these kinds.
            out.setLongText(longText);

            out.setPhone(phone);
            out.setFax(fax);
            out.setEmail(email);
            out.setHomepage(homepage);
            out.setBusinessHours(businessHours);
            out.setFees(fee);

            out.setAddress(address);
            out.setImages(images);
        }
        // Favicon and source ids are copied only when present, so a partly filled meta leaves the
        // others untouched.
        if (getMeta() != null) {
            out.setMeta(getMeta());
            Source source = getMeta().getSource();
            if (source != null) {
                Favicon favicon = source.getFavicon();
                if (favicon != null && favicon.getId() != null) {
                    out.setFavicon(favicon.getId());
                }
                if (source.getId() != null) {
                    out.setSourceId(source.getId());
                }
            }
        }
        // The top flag is copied only when labels exist, otherwise it keeps its default.
        if (getLabels() != null) {
            out.setTop(getLabels().isTop());
        }
        // The category id is always copied when a category exists; the icon name is optional.
        Category category = getCategory();
        if (category != null) {
            out.setCategoryid(category.getId());
            if (category.getIconMapUrl() != null) {
                String iconMapUrl = category.getIconMapUrl();
                try {
                    // Takes the file name after the last slash and cuts at its first dot, so
                    // icons/hut_small.png gives hut_small. With no slash the whole string is used;
                    // with no dot substring(0, -1) throws, the catch logs it and no icon name is
                    // set.
                    String mapUrlSubString = iconMapUrl.substring(iconMapUrl.lastIndexOf('/') + 1);
                    String iconName = mapUrlSubString.substring(0, mapUrlSubString.indexOf('.'));
                    out.setIconName(iconName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        PrimaryImage primaryImage = getPrimaryImage();
        if (primaryImage != null) {
            out.setImageid(primaryImage.getId());
        }
        // A present region container always yields a list, empty if it has no entries; entries
        // with a null id are skipped.
        Region regions = getRegions();
        if (regions != null) {
            ArrayList<Region> region = regions.getRegion();
            ArrayList<String> regionIds = new ArrayList<>();
            if (region != null) {
                for (Region r : region) {
                    String id = r.getId();
                    if (id != null) {
                        regionIds.add(r.getId());
                    }
                }
            }
            out.setRegions(regionIds);
        }
        // Only the first audio and first video element are used; further elements are ignored.
        if (media != null) {
            ArrayList<Media.MediaElement> audio = media.getAudio();
            if (audio != null && !audio.isEmpty()) {
                Media.MediaElement audioElement = audio.get(0);
                if (audioElement != null) {
                    out.setAudio(audioElement.getUrl());
                }
            }
            ArrayList<Media.MediaElement> video = media.getVideo();
            if (video != null && !video.isEmpty()) {
                Media.MediaElement videoElement = media.getVideo().get(0);
                if (videoElement != null) {
                    out.setVideo(videoElement.getUrl());
                }
            }
        }
        // Stamps the conversion time in epoch milliseconds, so each call gives a new value.
        out.setExtractionTime(System.currentTimeMillis());
        return out;
    }


    public String getShortText() {
        return shortText;
    }

    public void setShortText(String shortText) {
        this.shortText = shortText;
    }

    public String getLongText() {
        return longText;
    }

    public void setLongText(String longText) {
        this.longText = longText;
    }

    public String getDirections() {
        return directions;
    }

    public void setDirections(String directions) {
        this.directions = directions;
    }

    public String getGettingThere() {
        return gettingThere;
    }

    public void setGettingThere(String gettingThere) {
        this.gettingThere = gettingThere;
    }

    public String getParking() {
        return parking;
    }

    public void setParking(String parking) {
        this.parking = parking;
    }

    public String getPublicTransit() {
        return publicTransit;
    }

    public void setPublicTransit(String publicTransit) {
        this.publicTransit = publicTransit;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public String getEquipment() {
        return equipment;
    }

    public void setEquipment(String equipment) {
        this.equipment = equipment;
    }

    public String getSafetyGuidelines() {
        return safetyGuidelines;
    }

    public void setSafetyGuidelines(String safetyGuidelines) {
        this.safetyGuidelines = safetyGuidelines;
    }

    public String getAdditionalInformation() {
        return additionalInformation;
    }

    public void setAdditionalInformation(String additionalInformation) {
        this.additionalInformation = additionalInformation;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getHomepage() {
        return homepage;
    }

    public void setHomepage(String homepage) {
        this.homepage = homepage;
    }

    public String getBusinessHours() {
        return businessHours;
    }

    public void setBusinessHours(String businessHours) {
        this.businessHours = businessHours;
    }

    public String getFees() {
        return fee;
    }

    public void setFees(String fee) {
        this.fee = fee;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public Pois getPois() {
        return pois;
    }

    public void setPois(Pois pois) {
        this.pois = pois;
    }

    public Images getImages() {
        return images;
    }

    public void setImages(Images images) {
        this.images = images;
    }

    public ElevationProfile getElevationProfile() {
        return elevationProfile;
    }

    public void setElevationProfile(ElevationProfile elevationProfile) {
        this.elevationProfile = elevationProfile;
    }

    public Exposition getExposition() {
        return exposition;
    }

    public void setExposition(Exposition exposition) {
        this.exposition = exposition;
    }

    public RiskPotential getRiskPotential() {
        return riskPotential;
    }

    public void setRiskPotential(RiskPotential riskPotential) {
        this.riskPotential = riskPotential;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public Elevation getElevation() {
        return elevation;
    }

    public void setElevation(Elevation elevation) {
        this.elevation = elevation;
    }

    public Media getMedia() {
        return media;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public LineOptions getLineOptions() {
        return lineOptions;
    }

    public void setLineOptions(LineOptions lineOptions) {
        this.lineOptions = lineOptions;
    }

}
