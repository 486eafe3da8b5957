/*
 * Extends the platform Address with one flag, which RoutingContainer reads to keep oepnv entries
 * out of its stop list.
 */
package de.mirorix.objects;

import java.util.Locale;

public class RoutingAddress extends android.location.Address
{

	/**
	 * Defaults to false, so an address counts as a stop unless the flag is set.
	 */
	private boolean isOepnvRouting = false;

	public RoutingAddress(Locale locale)
	{
		super(locale);
	}

	public boolean isOepnvRouting()
	{
		return isOepnvRouting;
	}

	public void setOepnvRouting(boolean isOepnvRouting)
	{
		this.isOepnvRouting = isOepnvRouting;
	}

	public static RoutingAddress convertAddress(android.location.Address address)
	{
		RoutingAddress routingAddress = new RoutingAddress(Locale.getDefault());
		routingAddress.setAddressLine(0, address.getAddressLine(0));
		routingAddress.setAdminArea(address.getAdminArea());
		routingAddress.setCountryCode(address.getCountryCode());
		routingAddress.setCountryName(address.getCountryName());
		routingAddress.setExtras(address.getExtras());
		routingAddress.setFeatureName(address.getFeatureName());
		routingAddress.setLatitude(address.getLatitude());
		routingAddress.setLocality(address.getLocality());
		routingAddress.setLongitude(address.getLongitude());
		routingAddress.setPhone(address.getPhone());
		routingAddress.setPostalCode(address.getPostalCode());
		routingAddress.setPremises(address.getPremises());
		routingAddress.setSubAdminArea(address.getSubAdminArea());
		routingAddress.setSubLocality(address.getSubLocality());
		routingAddress.setSubThoroughfare(address.getSubThoroughfare());
		routingAddress.setThoroughfare(address.getThoroughfare());
		routingAddress.setUrl(address.getUrl());
		return routingAddress;
	}

}
