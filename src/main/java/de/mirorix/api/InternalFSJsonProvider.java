package de.mirorix.api;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Set;

/**
 * InternalFSJsonProvider is a subclass of AbstractJsonProvider
 * <p>
 * It allows storing objects serialized as json in the app's internal storage.
 * </p>
 */
public class InternalFSJsonProvider extends AbstractJsonProvider {

    /*************************************************
     * Member Variables
     */

    /**
     * application context
     */
    private Context mContext;

    /**
     * unique tag describing the InternalFSJsonProvider
     */
    public static final String PROVIDER_TAG = "IFSProvider";

    /*************************************************
     * Constructor
     */

    /**
     * basic constructor of InternalFSJsonProvider
     * 
     * @param context
     *          Application Context
     */
    public InternalFSJsonProvider(final Context context) {
        super();
        mContext = context;
    }

    /*************************************************
     * Member Methods (AbstractDataProvider)
     */

    /**
     * stores an object in the internal FS
     *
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
    public synchronized <T> void storeGenericObject(
            final String objIdentifier,
            final T obj,
            final DataProviderOptions options) throws IOException {

        // openFileOutput in MODE_PRIVATE replaces any existing file of that name in the app's
        // files directory, so the identifier must be a plain file name without path separators.
        // The options are not used when storing. synchronized serialises object stores and loads
        // on this instance.
        getJsonSerializer().serializeObjectToStream(
                mContext.openFileOutput(objIdentifier, Context.MODE_PRIVATE), obj);
    }

    /**
     * loads an object from the internal FS.
     *
     * transformation not supported.
     *
     * @param objectIdentifier
     *          key for the object
     * @param type
     *          the type of the object
     * @param options
     *          provider options
     */
    @Override
    public synchronized <T> T  loadGenericObject(
            final String objectIdentifier,
            final Type type,
            final DataProviderOptions options) throws IOException {
        // A missing file surfaces as FileNotFoundException, an IOException, which
        // ArrayedDataProvider treats as a failed provider. options must not be null.
        return getJsonSerializer().deserializeObjectFromStream(
                mContext.openFileInput(objectIdentifier), type, options.consumesWrapper());
    }

    /**
     * checks if an object exists in the internal FS
     * 
     * @param objectIdentifier
     *          key of the object
     * @return whether file exists
     */
    @Override
    public boolean objectExists(final String objectIdentifier) {
        // This checks getFilesDir(), the same directory openFileOutput and openFileInput use, so
        // the key rule matches the store and load methods.
        return new File(mContext.getFilesDir(), objectIdentifier).exists();
    }

    /**
     * stores a collection in the internal FS
     *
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

        // Unlike the object methods, this method is not synchronized. The file is overwritten, and
        // every element must be non-null.
        getJsonSerializer().serializeTypedCollectionToStream(
                mContext.openFileOutput(identifier, Context.MODE_PRIVATE), objects);
    }

    /**
     * loads a collection from the internal FS.
     *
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
    public <T> void loadGenericCollectionIndexed(final String identifier,
                                                 final Type typeOfT,
                                                 final Set<Integer> indexes,
                                                 final Collection<T> resultContainer,
                                                 final DataProviderOptions options)
                                                        throws IOException, IllegalArgumentException {
        // A null indexes set loads all elements. options must not be null.
        getJsonSerializer().deserializeTypedCollectionFromStream(
                mContext.openFileInput(identifier), typeOfT, indexes,
                options.consumesWrapper(), resultContainer);
    }

	/**
	 * returns wether FSJsonProvider supports reading.
	 * 
	 * @return returns true
	 */
	@Override
	public boolean supportsReading() {
		return true;
	}

    /**
     * returns wether FSJsonProvider supports writing.
     * 
     * @return returns true
     */
    @Override
    public boolean supportsWriting() {
        return true;
    }

    /**
     * tag describing the InternalFSJsonProvider
     * 
     *  @return tag describing the InternalFSJsonProvider
     */
    @Override
    public String getTag() {
        return PROVIDER_TAG;
    }
}
