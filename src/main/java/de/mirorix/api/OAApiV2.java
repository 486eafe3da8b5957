/*
 * Builds and owns one shared access point for category trees and the region list. The constructor
 * chains internal-storage, asset and web providers into an ArrayedDataProvider and tells the web
 * provider which concrete classes to deserialize into. Tree and region lookups then go through
 * that chain. Trees are memoized per type under the object lock. updateCatTree writes fresh web
 * data to internal storage, and memory only changes once reloadTreeFromCache runs afterwards. The
 * region list can be loaded early on a low-priority thread, which getRegionTree waits for.
 */
package de.mirorix.api;

import android.content.Context;

import de.mirorix.alpregio.Deuter.R;
import de.mirorix.objects.CatTree;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedWebTourOrPoi;
import de.mirorix.objects.Region;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.WebTopTipTree;
import de.mirorix.objects.WebTourOrPoi;
import de.mirorix.utils.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * This is the central starting point to load data.
 */
public class OAApiV2 implements IDataProviderListener {

	/**
	 * Identifier prefixes: a tree identifier is the prefix plus a language code, and
	 * WebJsonProvider matches these same prefixes to build its request paths.
	 */
	public static final String TOURTREE_IDENTIFIER = "tourtree-full-";
	public static final String POITREE_IDENTIFIER = "poitree-full-";
	public static final String TOPTIPTREE_IDENTIFIER = "toptiptree-full-";
	public static final String SKIRESORTTREE_IDENTIFIER = "skiresorttree-full-";
	/**
	 * Lazily created singleton, see instance.
	 */
	private static OAApiV2 unique = null;
	private ArrayedDataProvider mDataProvider;
	private CatTree mTourtree;
	private CatTree mPoitree;
	private CatTree mToptiptree;
	private CatTree mSkiresortTree;
	/**
	 * Volatile because the preload thread writes it while getRegionTree reads it without the lock;
	 * null means not yet loaded or a failed load.
	 */
	private volatile ArrayList<Region> mRegions;
	/**
	 * Set by preLoadRegionTree and stays null if preloading was never started.
	 */
	private Thread mRegionTreePreLoaderThread;

	private OAApiV2(Context context) {
		// Init Providers
		AbstractDataProvider ifsProvider = new InternalFSJsonProvider(context);
		AbstractDataProvider assetProvider = new AssetsJsonProvider(context,
				"ApiCache");
		AbstractDataProvider webProvider = new WebJsonProvider(context);

		// The web provider is only a read provider, so anything stored through mDataProvider goes
		// to internal storage.
		mDataProvider = new ArrayedDataProvider(context)
				.addReadProviders(ifsProvider, assetProvider, webProvider)
				.addWriteProviders(ifsProvider);

		// setup transformation rules for the web provider
		webProvider.setTransformationEnabled(true);
		// CatTree identifiers starting with the top-tip prefix are deserialized as WebTopTipTree;
		// the other CatTree identifiers get no rule here.
		webProvider.addTransformationRule(CatTree.class,
				new TransformationRules.TransformationRule<>(
						WebTopTipTree.class, false)
						.restrictToIdentifierPrefix(TOPTIPTREE_IDENTIFIER));
		webProvider.addTransformationRule(TourOrPoi.class,
				new TransformationRules.TransformationRule<>(
						WebTourOrPoi.class, true));
		webProvider.addTransformationRule(DetailedTourOrPoi.class,
				new TransformationRules.TransformationRule<>(
						DetailedWebTourOrPoi.class, true));
		webProvider.registerTransformListener(new OAApiTransformListener(
				context));

		// Receives load and store events, which the callbacks at the end only log.
		mDataProvider.registerDataProviderListener(this);
	}

	/**
	 * Creates the instance on the first call with that call's context; later calls return the same
	 * object and ignore their context. Not synchronized.
	 */
	public static OAApiV2 instance(Context context) {
		if (unique == null) {
			unique = new OAApiV2(context);
		}
		return unique;
	}

	public ArrayedDataProvider getDataProvider() {
		return mDataProvider;
	}

	public String getLanguage(Context ctx) {
		// Language code of the device default locale, e.g. "en".
		String languageToLoad = Locale.getDefault().getLanguage();
		Log.d(getClass(), "test language " + languageToLoad);

		// A substring test against the resource string, so a code is accepted if it appears
		// anywhere in it; any other code falls back to "de".
		if (ctx.getResources().getString(R.string.allowed_content_language_codes).contains(languageToLoad)) {
			Log.d(getClass(), "getLanguage: takes allowed_content_language");
		} else {
			languageToLoad = "de";
			Log.d(getClass(), "getLanguage: takes de");
		}
		return languageToLoad;
	}

	private String getLocalizedTreeIdentifier(Context ctx,
			CatTree.TreeType treeid) {
		// Example: TOUR with language "en" yields "tourtree-full-en"; an enum value not listed
		// here returns null.
		switch (treeid) {
		case TOUR:
			return TOURTREE_IDENTIFIER
					+ getLanguage(ctx);
		case POI:
			return POITREE_IDENTIFIER
					+ getLanguage(ctx);
		case TOPTIP:
			return TOPTIPTREE_IDENTIFIER
					+ getLanguage(ctx);
		case SKIRESORT:
			return SKIRESORTTREE_IDENTIFIER
					+ getLanguage(ctx);
		default:
			break;
		}
		return null;
	}

	/**
	 * Memoizes each tree in its own field under the object lock, so concurrent callers wait while
	 * one loads it. A null load result leaves the field null, and the next call tries again. An
	 * IOException is printed and null is returned, leaving the field unchanged.
	 */
	public synchronized CatTree getCatTree(Context ctx, CatTree.TreeType treeid) {
		try {
			switch (treeid) {
			case TOUR:
				if (mTourtree != null) {
					return mTourtree;
				}
				mTourtree = mDataProvider.loadObject(
						getLocalizedTreeIdentifier(ctx, treeid), CatTree.class);
				return mTourtree;
			case POI:
				if (mPoitree != null) {
					return mPoitree;
				}
				mPoitree = mDataProvider.loadObject(
						getLocalizedTreeIdentifier(ctx, treeid), CatTree.class);
				return mPoitree;
			case TOPTIP:
				if (mToptiptree != null) {
					return mToptiptree;
				}
				mToptiptree = mDataProvider.loadObject(
						getLocalizedTreeIdentifier(ctx, treeid), CatTree.class);
				return mToptiptree;
			case SKIRESORT:
				if (mSkiresortTree != null) {
					return mSkiresortTree;
				}
				mSkiresortTree = mDataProvider.loadObject(
						getLocalizedTreeIdentifier(ctx, treeid), CatTree.class);
				return mSkiresortTree;
			default:
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Tries to load a catTree from the web, and stores it afterwards in the
	 * internal fs cache under the same identifier as always.
	 * 
	 * It does NOT load it into memory!
	 */
	public boolean updateCatTree(Context context, CatTree.TreeType tt) {
		try {
			// Goes straight to the two providers by tag, bypassing the chain, so cached copies are
			// not consulted and the in-memory fields are left alone.
			AbstractDataProvider webProvider = mDataProvider
					.getReadProviderByTag(WebJsonProvider.PROVIDER_TAG);

			AbstractDataProvider ifsProvider = mDataProvider
					.getWriteProviderByTag(InternalFSJsonProvider.PROVIDER_TAG);

			String identifier = getLocalizedTreeIdentifier(context, tt);

			CatTree catTree = webProvider.loadObject(identifier, CatTree.class);

			// Overwrites the cached copy under the same identifier that getCatTree and
			// reloadTreeFromCache read.
			ifsProvider.storeObject(identifier, catTree);

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Reloads a tree from caches and overrides the current one in memory.
	 * Useful after updateCatTree(context, tt)
	 */
	public synchronized void reloadTreeFromCache(Context context, CatTree.TreeType tt) {
		try {
			// Web reads are blocked, so the tree comes only from internal storage or assets.
			CatTree c = mDataProvider.loadObject(getLocalizedTreeIdentifier(
					context, tt), CatTree.class, ArrayedDataProviderOptions
					.builder().blockedReadProviders(WebJsonProvider.PROVIDER_TAG).build());
			// The field is assigned without a null check, replacing any memoized tree; on
			// IOException the old field stays.
			switch (tt) {
			case POI:
				mPoitree = c;
				break;
			case SKIRESORT:
				mSkiresortTree = c;
				break;
			case TOPTIP:
				mToptiptree = c;
				break;
			case TOUR:
				mTourtree = c;
				break;
			default:
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String getRegionTreeFilename(Context context) {
		// Example: if the region_tree integer resource is 7, the name is "regiontree-de-7"; the
		// language part is fixed.
		return "regiontree-de-"
				+ Integer.toString(context.getResources().getInteger(
						R.integer.region_tree));
	}

	public void preLoadRegionTree(final Context context) {
		// Loads regions on a minimum-priority background thread that getRegionTree later joins.
		mRegionTreePreLoaderThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.e(getClass(), "Preloading regiontree");
				loadRegionTree(context);
			}
		});
		mRegionTreePreLoaderThread.setPriority(Thread.MIN_PRIORITY);
		mRegionTreePreLoaderThread.start();
	}

	/**
	 * Synchronized, so a getRegionTree call that falls through to this method waits for a running
	 * preload to finish. Web reads are blocked here.
	 */
	private synchronized List<Region> loadRegionTree(Context context) {
		try {
			List<Region> regions = new ArrayList<Region>();
			mDataProvider.loadCollection(getRegionTreeFilename(context),
					Region.class, regions, ArrayedDataProviderOptions.builder()
							.blockedReadProviders(WebJsonProvider.PROVIDER_TAG)
							.build());
			// An empty result keeps whatever list was there before, so the return value can be an
			// earlier list or null.
			if (regions.size() > 0) {
				mRegions = new ArrayList<Region>(regions);
			}
		} catch (IOException e) {
			mRegions = null;
			// After a failed load, removes the app-internal file of this name, then prints the
			// error.
			context.deleteFile(getRegionTreeFilename(context));
			e.printStackTrace();
		}

		return mRegions;
	}

	/**
	 * Tries to load the region tree from the internal fs cache of this
	 * DataProvider, and as a permanent fallback from the assets folder.
	 * 
	 * An update is NOT in here!
	 */
	public ArrayList<Region> getRegionTree(Context context) {
		// If the preloader is still running, raises its priority and waits at most 5000 ms for it.
		if (mRegionTreePreLoaderThread != null) {
			if (mRegionTreePreLoaderThread.isAlive()) {
				try {
					mRegionTreePreLoaderThread.setPriority(Thread.MAX_PRIORITY);
					mRegionTreePreLoaderThread.join(5000);
				} catch (InterruptedException e1) {
					// Interruption discards any list so that the check below reloads it on this
					// thread.
					mRegions = null;
					e1.printStackTrace();
				}
			}
		}
		// Reached with null after a failed or unfinished preload; this call then blocks on the
		// object lock until the preload thread has finished.
		if (mRegions == null) {
			loadRegionTree(context);
		}
		return mRegions;
	}

	/**
	 * The four listener callbacks only log the identifier and the provider tag.
	 */
	@Override
	public <T> void objectLoaded(String providerTag, String typedIdentifier,
			String resolvedIdentifier, T object) {
		Log.e(getClass(), "Loaded object " + typedIdentifier + " with "
				+ providerTag);
	}

	@Override
	public <T> void objectStored(String providerTag, String typedIdentifier,
			String resolvedIdentifier, T object) {
		Log.e(getClass(), "Stored object " + typedIdentifier + " with "
				+ providerTag);
	}

	@Override
	public <T> void collectionLoaded(String providerTag,
			String typedIdentifier, String resolvedIdentifier,
			Collection<T> objects) {
		Log.e(getClass(), "Loaded collection " + typedIdentifier + " with "
				+ providerTag);
	}

	@Override
	public <T> void collectionStored(String providerTag,
			String typedIdentifier, String resolvedIdentifier,
			Collection<T> objects) {
		Log.e(getClass(), "Stored collection " + typedIdentifier + " with "
				+ providerTag);
	}

}
