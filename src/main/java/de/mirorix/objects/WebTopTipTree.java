package de.mirorix.objects;

import de.mirorix.api.ITransformableObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The top tips as delivered verbosely by the web: a list of tags, each with its id, name, tag and
 * the objects it holds. transform() makes a flat CatTree of it (one category per top tip, without
 * sub categories); getRequestMap() gives the ids of the objects per top tip, so their data can be
 * loaded and cached under the top tip's id.
 */
public class WebTopTipTree implements ITransformableObject<CatTree>
{
	private ArrayList<TopTip> tag;

	@Override
	public CatTree transform()
	{
		CatTree catTree = new CatTree();
		ArrayList<Category> categories = new ArrayList<Category>();

		if (tag != null)
		{
			for (TopTip topTip : tag)
			{
				Category category = new Category();
				category.setId(topTip.getId());
				category.setName(topTip.getName());
				category.setTag(topTip.getTag());
				category.setCategory(new ArrayList<Category>());
				categories.add(category);
			}
		}
		catTree.setCategory(categories);

		return catTree;
	}

	/**
	 * @return for each top tip with an id: its id mapped to the ids of its objects, e.g. "4711"
	 *         to ["123", "456"]
	 */
	public Map<String, List<String>> getRequestMap()
	{
		Map<String, List<String>> requestMap = new HashMap<String, List<String>>();

		if (tag != null)
		{
			for (TopTip topTip : tag)
			{
				if (topTip.getId() == null)
				{
					continue;
				}
				List<String> objectIds = new ArrayList<String>();
				if (topTip.getData() != null)
				{
					for (TopTipObject object : topTip.getData())
					{
						if (object.getId() != null)
						{
							objectIds.add(object.getId());
						}
					}
				}
				requestMap.put(topTip.getId(), objectIds);
			}
		}
		return requestMap;
	}

	/**
	 * A single top tip.
	 */
	public static class TopTip
	{
		private String id;
		private String name;
		private String tag;
		private ArrayList<TopTipObject> data;

		public String getId()
		{
			return id;
		}

		public String getName()
		{
			return name;
		}

		public String getTag()
		{
			return tag;
		}

		public ArrayList<TopTipObject> getData()
		{
			return data;
		}
	}

	/**
	 * An object (tour, poi ...) of a top tip; only its id is read.
	 */
	public static class TopTipObject
	{
		private String id;

		public String getId()
		{
			return id;
		}
	}
}
