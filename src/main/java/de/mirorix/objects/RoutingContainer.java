/*
 * Keeps one route plan in a static singleton: the ordered stops, a combined list that also holds
 * oepnv entries and nulls, the computed legs between stops, and option flags per entry. Stops and
 * the combined list are indexed differently. The insert and remove methods convert between the two
 * with getDifferentOepnvPosition and getDifferentPositonOfOepnv, then shift the stored legs so
 * their keys stay matched to stop pairs. checkResults lists the legs still to be computed.
 */
package de.mirorix.objects;

import de.mirorix.api.OAApiV1;
import de.mirorix.application.MyApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;
import java.util.Vector;

public class RoutingContainer
{

	private static RoutingContainer unique = null;

	private String objectId;
	/**
	 * Legs are keyed by odd numbers: the leg from stop i to stop i+1 is key 2i+1, so the leg into
	 * stop p is 2p-1. Example: stops A, B and C use key 1 for A to B and key 3 for B to C.
	 */
	private TreeMap<Integer, RoutingResult> routingResults;
	private Vector<RoutingAddress> routingItems;
	/**
	 * Holds every entry in insertion order, including the oepnv entries and nulls that
	 * routingItems leaves out.
	 */
	private Vector<RoutingAddress> oepnvRoutingItems;

	private boolean mIsTourSaved;
	private int speed, costf;
	private boolean roundTour;
	/**
	 * Keyed by position in the combined list, not by stop index.
	 */
	private TreeMap<Integer, ArrayList<Boolean>> options;

	public static RoutingContainer instance()
	{
		if (unique == null)
		{
			unique = new RoutingContainer();
		}
		return unique;
	}

	/**
	 * Replaces the singleton with the given container. If null is passed, the next instance() call
	 * builds a fresh one.
	 */
	public static RoutingContainer initInstance(RoutingContainer container)
	{
		unique = container;
		return unique;
	}


	/**
	 * Nulling the singleton makes the next instance() build a fresh container, while anyone still
	 * holding this reference keeps an emptied one. The saved flag is read before it is reset, so
	 * an unsaved tour's stored detail data for objectId is removed.
	 */
	public void clear()
	{
		routingResults.clear();
		routingItems.clear();
		oepnvRoutingItems.clear();
		options.clear();
		unique = null;
		if (!isTourSaved())
		{
			OAApiV1.instance(MyApplication.getAppContext()).removeDetailedGsonFromInternalStorage(objectId);
		}
		mIsTourSaved = false;
	}

	public void clearResults()
	{
		routingResults.clear();
	}

	public RoutingContainer()
	{
		routingResults = new TreeMap<Integer, RoutingResult>();
		routingItems = new Vector<RoutingAddress>();
		oepnvRoutingItems = new Vector<RoutingAddress>();
		mIsTourSaved = false;
		speed = 0;
		costf = 0;
		roundTour = false;
		options = new TreeMap<Integer, ArrayList<Boolean>>();
	}

	public void putResult(int position, RoutingResult routingResult)
	{
		routingResults.put(position, routingResult);
	}

	public TreeMap<Integer, RoutingResult> getRoutingResults()
	{
		return routingResults;
	}

	public RoutingResult getResult(int position)
	{
		return routingResults.get(position);
	}

	public RoutingResult removeResult(int position)
	{
		return routingResults.remove(position);
	}

	public int getResultSize()
	{
		return routingResults.size();
	}

	public Collection<RoutingResult> getResultValues()
	{
		return routingResults.values();
	}

	public void putOption(int position, ArrayList<Boolean> option)
	{
		options.put(position, option);
	}

	public ArrayList<Boolean> getOption(int position)
	{
		return options.get(position);
	}

	public ArrayList<Boolean> removeOption(int position)
	{
		return options.remove(position);
	}

	public void clearOptions()
	{
		options.clear();
	}

	/**
	 * A stop goes into both lists; an oepnv entry or a null goes only into the combined list.
	 */
	public void addItem(RoutingAddress item)
	{
		if (item != null && !item.isOepnvRouting())
		{
			routingItems.add(item);
		}
		oepnvRoutingItems.add(item);
	}

	/**
	 * position indexes the combined list and pos indexes the stop list. Example: with stops A, B
	 * and C and legs 1 and 3, inserting X at pos 1 drops leg 1 and moves leg 3 to key 5. That
	 * leaves keys 1 and 3 missing for the two legs around X.
	 */
	public void addItem(int position, RoutingAddress item)
	{
		int pos = getDifferentOepnvPosition(position);
		routingResults.remove(pos - 1 + pos);
		// from the last leg down, so that no moved leg overwrites one still to be moved; a
		// public-transport item is no stop and moves no leg
		for (int i = routingItems.size() - 1; i >= pos && item != null && !item.isOepnvRouting(); i--)
		{
			if (i + 1 < routingItems.size())
			{
				RoutingResult rResult = routingResults.remove(i + i + 1);
				if (rResult != null)
					routingResults.put(i + 1 + i + 2, rResult);
			}
		}
		if (item != null && !item.isOepnvRouting())
		{
			routingItems.add(pos, item);
		}
		oepnvRoutingItems.add(position, item);
	}

	/**
	 * position is a stop index. Both legs touching that stop are dropped before the stop is
	 * replaced in each list.
	 */
	public void setItem(int position, RoutingAddress item)
	{
		routingResults.remove(position - 1 + position);
		routingResults.remove(position + position + 1);

		routingItems.set(position, item);

		int pos = getDifferentPositonOfOepnv(position);
		oepnvRoutingItems.set(pos, item);
	}

	/**
	 * position indexes the combined list. Example: with stops A, B, C and D and legs 1, 3 and 5,
	 * removing B drops legs 1 and 3 and moves leg 5 to key 3, leaving only A to C to be routed.
	 * The shift runs before routingItems.remove, so it works with the old size.
	 */
	public RoutingAddress removeItem(int position)
	{
		int pos = getDifferentOepnvPosition(position);
		RoutingAddress item = oepnvRoutingItems.get(position);

		// the leg the item sits on is routed anew; a stop also drops the leg after it
		routingResults.remove(pos - 1 + pos);
		if (item != null && !item.isOepnvRouting())
			routingResults.remove(pos + pos + 1);

		// all old routes after must be adapted
		for (int i = pos + 1; i < routingItems.size() && item != null && !item.isOepnvRouting(); i++)
		{
			if (i + 1 < routingItems.size())
			{
				RoutingResult rResult = routingResults.remove(i + i + 1);
				// A leg that was never computed is stored as a null value, which checkResults
				// still reports as missing.
				routingResults.put(i - 1 + i, rResult);
			}
		}

		// not possible to remove if its oepnv
		if (item != null && !item.isOepnvRouting())
		{
			routingItems.remove(pos);
		}

		options.remove(position);

		return oepnvRoutingItems.remove(position);
	}

	/**
	 * Removes an item from the map and the related routes, which are getting new. Includes also corresponding oepnvRoutings
	 */
	public RoutingAddress removeItemFromMap(int position)
	{
		// position is a stop index and pos is its index in the combined list. The leg handling
		// below matches removeItem for a stop.
		int pos = getDifferentPositonOfOepnv(position);
		// two old routes must be removed
		routingResults.remove(position - 1 + position);
		routingResults.remove(position + position + 1);

		// all old routes after must be adapted
		for (int i = position + 1; i < routingItems.size(); i++)
		{
			if (i + 1 < routingItems.size())
			{
				RoutingResult rResult = routingResults.remove(i + i + 1);
				routingResults.put(i - 1 + i, rResult);
			}
		}

		// item after the item to delete
		if (pos + 1 < oepnvRoutingItems.size() && oepnvRoutingItems.get(pos + 1) != null && oepnvRoutingItems.get(pos + 1).isOepnvRouting())
		{
			oepnvRoutingItems.remove(pos + 1);
			options.remove(pos + 1);
		}
		if (pos < oepnvRoutingItems.size() && oepnvRoutingItems.get(pos) != null)
		{
			oepnvRoutingItems.remove(pos);
		}
		// item before the item to delete
		if (pos - 1 >= 0 && oepnvRoutingItems.get(pos - 1) != null && oepnvRoutingItems.get(pos - 1).isOepnvRouting())
		{
			oepnvRoutingItems.remove(pos - 1);
			options.remove(pos - 1);
		}

		return position < routingItems.size() ? routingItems.remove(position) : null;
	}

	public void removeOepnvItem(int position)
	{
		oepnvRoutingItems.remove(position);
	}

	public RoutingAddress getItem(int position)
	{
		return routingItems.get(position);
	}

	public RoutingAddress getOepnvItem(int position)
	{
		return oepnvRoutingItems.get(position);
	}

	public Vector<RoutingAddress> getItems()
	{
		return routingItems;
	}

	public Vector<RoutingAddress> getOepnvItems()
	{
		return oepnvRoutingItems;
	}

	public int getItemsSize()
	{
		return routingItems.size();
	}

	public int getOepnvItemsSize()
	{
		return oepnvRoutingItems.size();
	}

	/**
	 * Walks each adjacent pair of stops and reports the key of any leg that is absent or stored as
	 * null. For a round tour, -1 is added whether or not a return leg exists.
	 */
	public ArrayList<Integer> checkResults()
	{
		ArrayList<Integer> missingRoutes = new ArrayList<Integer>();

		for (int i = 0; i < routingItems.size(); i++)
		{
			// check if routes between two items are present
			if (i + 1 < routingItems.size() && routingResults.get(i + i + 1) == null)
			{
				missingRoutes.add(i + i + 1);
			}
		}
		// round tours additionally need the return route
		if (roundTour)
		{
			missingRoutes.add(-1);
		}

		return missingRoutes;
	}

	/**
	 * For each oepnv entry, gives the index of the stop before it by subtracting one plus the
	 * number of oepnv entries already seen. Example: the list A, O1, B, O2, C gives [0, 1].
	 */
	public ArrayList<Integer> getPositionsOfOepnvItems()
	{
		ArrayList<Integer> positions = new ArrayList<Integer>();
		int diff = 0;
		for (int i = 0; i < oepnvRoutingItems.size(); i++)
		{
			if (oepnvRoutingItems.get(i) != null && oepnvRoutingItems.get(i).isOepnvRouting())
			{
				positions.add(i - 1 - diff);
				diff++;
			}
		}
		return positions;
	}

	/**
	 * Counts the oepnv entries before the given combined position; nulls are not counted. Example:
	 * in A, O, B, C, position 2 maps to stop index 1.
	 */
	public int getDifferentOepnvPosition(int oepnvPosition)
	{
		int diff = 0;
		for (int i = 0; i < oepnvPosition; i++)
		{
			if (oepnvRoutingItems.get(i) != null && oepnvRoutingItems.get(i).isOepnvRouting())
			{
				diff++;
			}
		}
		return oepnvPosition - diff;
	}

	/**
	 * Works in the opposite direction, adding one for each oepnv entry that follows a stop before
	 * the given position. Example: in A, O1, B, O2, C, stop 2 maps to 4 and stop 1 maps to 2.
	 */
	public int getDifferentPositonOfOepnv(int position)
	{
		int diff = 0;
		ArrayList<Integer> positions = getPositionsOfOepnvItems();
		for (int i = 0; i < positions.size(); i++)
		{
			if (position > positions.get(i))
			{
				diff++;
			}
			else
			{
				break;
			}
		}
		return position + diff;
	}

	public boolean isTourSaved()
	{
		return mIsTourSaved;
	}

	public void setTourSaved(boolean isTourSaved)
	{
		this.mIsTourSaved = isTourSaved;
	}

	public int getSpeed()
	{
		return speed;
	}

	public void setSpeed(int speed)
	{
		this.speed = speed;
	}

	public boolean isRoundTour()
	{
		return roundTour;
	}

	public void setRoundTour(boolean roundTour)
	{
		this.roundTour = roundTour;
	}

	public String getObjectId()
	{
		return objectId;
	}

	public void setObjectId(String objectId)
	{
		this.objectId = objectId;
	}

	public int getCostf()
	{
		return costf;
	}

	public void setCostf(int costf)
	{
		this.costf = costf;
	}

}
