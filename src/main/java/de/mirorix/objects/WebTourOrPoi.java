/*
 * Converts one tour or point of interest, as filled in through its setters, into a TourOrPoi via
 * transform. DetailedTourOrPoiType.isTour on frontendtype picks the branch: tours take their
 * position from the starting point plus length, ranking, time and difficulty, while other entries
 * take their position from a "lon,lat" geometry string and carry the Skiresort along. Both
 * branches then copy optional favicon, source, label, category, icon, image and region data, each
 * step skipped when its part is null.
 */
package de.mirorix.objects;

import de.mirorix.api.ITransformableObject;
import de.mirorix.utils.Log;

import java.util.ArrayList;

public class WebTourOrPoi implements ITransformableObject<TourOrPoi> {
	private String title;
	private String id;
	private String frontendtype;
	private Category category;
	private PrimaryImage primaryImage;
	private String geometry;
	private StartingPoint startingPoint;
	private Time time;
	private Rating rating;
	private double length;
	private Region regions;
	private double ranking;
	private Meta meta;
	private Labels labels;
	private Skiresort skiresort;

	@Override
	public TourOrPoi transform() {

		TourOrPoi tourOrPoi = new TourOrPoi();

		tourOrPoi.setId(id);
		tourOrPoi.setTitle(title);
		tourOrPoi.setType(frontendtype);
		// A missing startingPoint or time becomes 0 below, while a missing rating leaves
		// difficulty unset.
		if (DetailedTourOrPoiType.isTour(frontendtype)) {
			if (startingPoint == null) {
				tourOrPoi.setLatitude(0);
				tourOrPoi.setLongitude(0);
			} else {
				tourOrPoi.setLatitude(startingPoint.getLat());
				tourOrPoi.setLongitude(startingPoint.getLon());
			}
			tourOrPoi.setLength(length);
			tourOrPoi.setRanking(ranking);
			if (time == null){
				tourOrPoi.setTime(0);
			} else {
				tourOrPoi.setTime(time.getMin());
			}
			if (rating != null) {
				tourOrPoi.setDifficulty(rating.getDifficulty());
			}
		} else {
			tourOrPoi.setSkiresort(skiresort);
			if (geometry == null) {
				tourOrPoi.setLatitude(0);
				tourOrPoi.setLongitude(0);
			} else {
				// geometry is "lon,lat"
				int tmp = 0;
				// Scans to the first comma, e.g. "11.5,47.2" stops at index 4, giving lon 11.5 and
				// lat 47.2. Input without a comma makes charAt throw
				// StringIndexOutOfBoundsException and a non-numeric part makes Double.valueOf
				// throw NumberFormatException; neither is caught in this method.
				while (geometry.charAt(tmp) != ',') {
					tmp++;
				}
				double lon = Double.valueOf(geometry.substring(0, tmp));
				double lat = Double.valueOf(geometry.substring(tmp + 1, geometry.length()));
				tourOrPoi.setLatitude(lat);
				tourOrPoi.setLongitude(lon);
			}

		}

		if (meta != null) {
			Source source = meta.getSource();
			if (source != null) {
				Favicon favicon = source.getFavicon();
				if (favicon != null) {
					if (favicon.getId() != null) {
						tourOrPoi.setFavicon(favicon.getId());
					}
				}
				if (source.getId() != null)
					tourOrPoi.setSourceId(source.getId());
			}
		}

		if (labels != null) {
			tourOrPoi.setTop(labels.isTop());
		}

		if (category != null) {
			tourOrPoi.setCategoryid(category.getId());

			if (category.getIconMapUrl() != null) {
				String iconMapUrl = category.getIconMapUrl();
				Log.e(this.getClass(), "ICONMAPURL: " + iconMapUrl);

				try {
					// Takes the file name after the last slash and cuts it at its first dot, e.g.
					// ".../icons/hut.png" gives "hut". With no dot, indexOf returns -1, substring
					// throws, the catch prints the trace and the icon name stays unset.
					String iconNameTmp = iconMapUrl.substring(iconMapUrl.lastIndexOf('/') + 1);
					String iconName = iconNameTmp.substring(0, iconNameTmp.indexOf('.'));
					tourOrPoi.setIconName(iconName);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		}

		if (primaryImage != null) {
			tourOrPoi.setImageid(primaryImage.getId());
		}
		if (regions != null) {
			ArrayList<Region> rLARegions = regions.getRegion();
			// This local list shadows the regions field from here on, so every later use of the
			// bare name regions in this block means the list, not the field.
			ArrayList<String> regions = new ArrayList<String>();

			// Null ids are skipped, and a null inner list still yields an empty list, so TourOrPoi
			// always receives a list whenever the regions field is non-null.
			if (rLARegions != null) {
				for (Region reg : rLARegions) {
					String id = reg.getId();
					if (id != null) {
						regions.add(reg.getId());
					}
				}
			}
			tourOrPoi.setRegions(regions);
		}

		return tourOrPoi;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFrontendtype() {
		return frontendtype;
	}

	public void setFrontendtype(String frontendtype) {
		this.frontendtype = frontendtype;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public PrimaryImage getPrimaryImage() {
		return primaryImage;
	}

	public void setPrimaryImage(PrimaryImage primaryImage) {
		this.primaryImage = primaryImage;
	}

	public String getGeometry() {
		return geometry;
	}

	public void setGeometry(String geometry) {
		this.geometry = geometry;
	}

	public StartingPoint getStartingPoint() {
		return startingPoint;
	}

	public void setStartingPoint(StartingPoint startingPoint) {
		this.startingPoint = startingPoint;
	}

	public Time getTime() {
		return time;
	}

	public void setTime(Time time) {
		this.time = time;
	}

	public Rating getRating() {
		return rating;
	}

	public void setRating(Rating rating) {
		this.rating = rating;
	}

	public double getLength() {
		return length;
	}

	public void setLength(double length) {
		this.length = length;
	}

	public Region getRegions() {
		return regions;
	}

	public void setRegions(Region regions) {
		this.regions = regions;
	}

	public double getRanking() {
		return ranking;
	}

	public void setRanking(double ranking) {
		this.ranking = ranking;
	}

	public Meta getMeta() {
		return meta;
	}

	public void setMeta(Meta meta) {
		this.meta = meta;
	}

	public Labels getLabels() {
		return labels;
	}

	public void setLabels(Labels labels) {
		this.labels = labels;
	}

	public Skiresort getSkiresort() {
		return skiresort;
	}

	public void setSkiresort(Skiresort skiresort) {
		this.skiresort = skiresort;
	}

}
