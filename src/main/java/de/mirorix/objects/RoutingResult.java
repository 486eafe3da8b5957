package de.mirorix.objects;

import java.util.ArrayList;

/**
 * Answer of the routing service for the way between two stops: routes made of legs made of
 * steps. Each step carries its geometry ("lon,lat lon,lat ..."), its distance in meters and its
 * duration in seconds; steps of public transport also carry the timetable info.
 */
public class RoutingResult
{
	private String status;
	private ArrayList<Route> routes;

	public String getStatus()
	{
		return status;
	}

	public ArrayList<Route> getRoutes()
	{
		return routes;
	}

	/**
	 * Valid means status "OK" and at least one route whose first leg has steps, which is what the
	 * callers read (getRoutes().get(0).getLegs().get(0).getSteps()).
	 */
	public boolean isValid()
	{
		if (!"OK".equals(status) || routes == null || routes.isEmpty())
		{
			return false;
		}
		ArrayList<Leg> legs = routes.get(0).getLegs();
		if (legs == null || legs.isEmpty())
		{
			return false;
		}
		ArrayList<Step> steps = legs.get(0).getSteps();
		return steps != null && !steps.isEmpty();
	}

	public static class Route
	{
		private ArrayList<Leg> legs;

		public ArrayList<Leg> getLegs()
		{
			return legs;
		}
	}

	public static class Leg
	{
		private ArrayList<Step> steps;

		public ArrayList<Step> getSteps()
		{
			return steps;
		}
	}

	public static class Step
	{
		private String travel_mode;
		private String travel_line;
		private String geom;
		private Value distance;
		private Value duration;
		private Position start_location;
		private TravelTime travel_start;
		private TravelTime travel_end;
		private Info mentz_info;

		/**
		 * e.g. "WALKING", "CYCLING", "BUS", "COMMUTERTRAIN"
		 */
		public String getTravel_mode()
		{
			return travel_mode;
		}

		/**
		 * Name of the line of public transport, empty or null otherwise.
		 */
		public String getTravel_line()
		{
			return travel_line;
		}

		public String getGeom()
		{
			return geom;
		}

		/**
		 * value in meters, text in the form "123m"
		 */
		public Value getDistance()
		{
			return distance;
		}

		/**
		 * value in seconds
		 */
		public Value getDuration()
		{
			return duration;
		}

		public Position getStart_location()
		{
			return start_location;
		}

		public TravelTime getTravel_start()
		{
			return travel_start;
		}

		public TravelTime getTravel_end()
		{
			return travel_end;
		}

		/**
		 * Timetable info of a public transport step, null for other steps.
		 */
		public Info getMentz_info()
		{
			return mentz_info;
		}
	}

	public static class Value
	{
		private double value;
		private String text;

		public double getValue()
		{
			return value;
		}

		public String getText()
		{
			return text;
		}
	}

	public static class Position
	{
		private double lat;
		private double lng;

		public double getLat()
		{
			return lat;
		}

		public double getLng()
		{
			return lng;
		}
	}

	/**
	 * Departure or arrival time, hour and minute as unpadded numbers, e.g. "7" and "5".
	 */
	public static class TravelTime
	{
		private String hour;
		private String minute;

		public String getHour()
		{
			return hour;
		}

		public String getMinute()
		{
			return minute;
		}
	}

	public static class Info
	{
		private String productName;
		private Stop from;
		private Stop to;

		public String getProductName()
		{
			return productName;
		}

		public Stop getFrom()
		{
			return from;
		}

		public Stop getTo()
		{
			return to;
		}
	}

	public static class Stop
	{
		private String name;
		private String platformName;

		public String getName()
		{
			return name;
		}

		public String getPlatformName()
		{
			return platformName;
		}
	}
}
