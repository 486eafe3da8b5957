package de.mirorix.api;

import android.content.Context;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * AssetsJsonProvider is a subclass of AbstractJsonProvider
 * <p>
 * AssetProvider provides read-only access to assets in the apk of
 * currently running application.
 * </p>
 */
public class AssetsJsonProvider extends AbstractJsonProvider {

    /*************************************************
     * Constants
     *************************************************/

    /**
     * unique tag describing AssetsJsonProvider
     */
    public static final String PROVIDER_TAG = "assetsprovider";

    /**
     * file extension used for files saved in assets. Do not change this without
     * beeing completely aware of the consequences!!!
     */
    private static final String APICACHE_FILE_EXTENSION = ".gz.ogg";

    /*************************************************
     * Member Variables
     *************************************************/

    /**
     * base folder in assets to be used for e.g. organising different resources
     * in different folders (e.g. images in folder images etc.)
     */
    private String mBasePath;

    /**
     * application context
     */
    private Context mContext;

    /*************************************************
     * Constructor
     *************************************************/

    /**
     * Basic constructor for AssetsJsonProvider. Assets or subfolders of assets
     * will be seen as root folder.
     * 
     * @param context
     *            application context
     */
    public AssetsJsonProvider(final Context context) {
        super();
        mContext = context;
        mBasePath = "";
    }

    /**
     * Advanced constructor for AssetsJsonProvider. Assets or subfolders of
     * assets will be seen as root folder.
     * 
     * @param context
     *            application context
     * @param basePath
     *            base folder in assets to be used for
     */
    public AssetsJsonProvider(final Context context, final String basePath) {
        super();
        mContext = context;
        
        // Normalisation to a relative folder ending in a slash: "images" becomes "images/",
        // "/images/" becomes "images/", and "/" becomes "".
        if (basePath != null && basePath.length() > 0) {
            mBasePath = basePath;

            if (!mBasePath.endsWith("/")) {
                mBasePath = mBasePath.concat("/");
            }
            
            if (mBasePath.startsWith("/")) {
                mBasePath = mBasePath.substring(1);
            }
        } else {
            // A null or empty basePath gives "", so every asset path is relative to the assets root,
            // for example "tours.gz.ogg".
            mBasePath = "";
        }
    }

    /*************************************************
     * Member Methods (AbstractDataProvider)
     *************************************************/

    /**
     * stores an object in assets.
     * is not implemented because read-only.
     * transformation not supported.
     *
     * @param objIdentifier
     *          key for the object
     * @param obj
     *          object put
     * @param options
     *          provider options
     */
    @Override
    public <T> void storeGenericObject(final String objIdentifier, final T obj,
            final DataProviderOptions options) throws IOException {

        // This provider is read-only. Placed in an ArrayedDataProvider write list, this exception
        // would abort that provider's write loop.
        throw new IOException("An asset based data provider doesnt support writing. Check supportsWriting()");
    }

    /**
     * loads an object from assets.
     * transformation not supported.
     *
     * @param objectIdentifier
     *          key for the object
     * @param typeOfT
     *          the type of the object
     * @param options
     *          provider options
     */
    @Override
    public <T> T loadGenericObject(final String objectIdentifier, final Type typeOfT,
            final DataProviderOptions options) throws IOException {
        // Assets are gzip-compressed JSON files named basePath + identifier + ".gz.ogg". options
        // must not be null because consumesWrapper() is called on it.
        return getJsonSerializer().deserializeObjectFromStream(
                new GZIPInputStream(mContext.getAssets().open(mBasePath + objectIdentifier + APICACHE_FILE_EXTENSION)),
                typeOfT, options.consumesWrapper());
    }

    /**
     * checks if object is contained in assets
     * 
     * @param objectIdentifier
     *          key of the object
     * @return whether an object under the given key is found in assets
     */
    @Override
    public boolean objectExists(final String objectIdentifier) {
        // The path is split at its last slash, because AssetManager.list takes a folder. For
        // example, base "data/" and id "tours" give parent "data" and file "tours.gz.ogg"; base ""
        // gives parent "" (the assets root).
        String path = new String(mBasePath + objectIdentifier + APICACHE_FILE_EXTENSION);
        String parentPath = path.lastIndexOf("/") >= 0 ? path.substring(0, path.lastIndexOf("/")) : "";
        String filename = path.substring(path.lastIndexOf("/") + 1, path.length());

        try {
            // Only exact, case-sensitive name matches count. A listing error is logged and
            // reported as false.
            String[] filenames = mContext.getAssets().list(parentPath);
            for (int i = 0; i < filenames.length; i++) {
                if (filenames[i].equals(filename)) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * stores a collection in assets.
     * is not implemented because read-only.
     * transformation not supported.
     *
     * @param identifier
     *          key for the collection
     * @param objects
     *          the collection containing the objects to put in the storage
     * @param options
     *          provider options
     */
    @Override
    public <T> void storeGenericCollection(final String identifier, final Collection<T> objects,
            final DataProviderOptions options) throws IOException {

        // This is read-only, for the same reason as storeGenericObject.
        throw new IOException("An asset based data provider doesnt support writing. Check supportsWriting()");
    }

    /**
     * loads a collection from assets.
     * transformation not supported.
     *
     * @param identifier id of collection
     * @param typeOfT type of objects to load
     * @param indexes set containing integers of indexes to load from collection
     * @param resultContainer the collection the objects shall be added to
     * @param options
     *          provider options
     *
     * @throws IOException
     *              signals that an error has occured while loading the
     *              collection from the requested storage.
     * @throws IllegalArgumentException
     *          if resultContainer is null
     */
    @Override
    public <T> void loadGenericCollectionIndexed(final String identifier, final Type typeOfT,
                                                 final Set<Integer> indexes,
                                                 final Collection<T> resultContainer,
                                                 final DataProviderOptions options)
                                                        throws IOException, IllegalArgumentException {

        // This uses the same path and gzip rule as loadGenericObject. A null indexes set loads
        // every element, and options must not be null.
        getJsonSerializer().deserializeTypedCollectionFromStream(
                new GZIPInputStream(mContext.getAssets().open(mBasePath + identifier + APICACHE_FILE_EXTENSION)),
                typeOfT, indexes, options.consumesWrapper(), resultContainer);
    }

    /**
     * returns wether assetsprovider supports reading.
     * 
     * @return returns true
     */
    @Override
    public boolean supportsReading() {
        return true;
    }

    /**
     * returns wether assetsprovider supports writing.
     * 
     * @return returns false
     */
    @Override
    public boolean supportsWriting() {
        return false;
    }

    /**
     * tag describing the AssetsJsonProvider
     * 
     * @return tag describing the AssetsJsonProvider
     */
    @Override
    public String getTag() {
        return PROVIDER_TAG;
    }
}
