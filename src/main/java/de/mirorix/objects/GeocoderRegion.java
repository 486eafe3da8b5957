package de.mirorix.objects;

/**
 * A region found by a geocoder search, together with the address text that found it. It equals
 * the region it was made from, so a region found by several addresses is listed once.
 */
public class GeocoderRegion extends Region
{
	private String geocoderResult;

	/**
	 * Takes over the region's name, id, level, bounding box and sub regions.
	 */
	public GeocoderRegion(Region region, String geocoderResult)
	{
		setName(region.getName());
		setId(region.getId());
		setLevel(region.getLevel());
		setBbox(region.getBbox());
		setRegion(region.getRegion());
		this.geocoderResult = geocoderResult;
	}

	public String getGeocoderResult()
	{
		return geocoderResult;
	}
}
