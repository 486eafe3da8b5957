package de.mirorix.api;

import android.content.Context;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * ArrayedDataProvider is a subclass of AbstractDataProvider
 * <p>
 * It provides a abstraction on other providers by using an array of them as
 * providers. It's also possible to create a differentiation between the arrays
 * of providers used for writing and the ones used for reading.
 * </p>
 * <p>
 * In read operations, it will go through the array of providers and return the
 * result of the first succeeding operation.
 * </p>
 * <p>
 * In write operations, it will go through the array of providers and write to
 * each of them.
 * </p>
 */
public class ArrayedDataProvider extends AbstractDataProvider {

    /*************************************************
     * Member Variables
     *************************************************/
    
    /**
     * providers used for read operations
     */
    private List<AbstractDataProvider> mReadProviders;

    /**
     * providers used for write operations
     */
    private List<AbstractDataProvider> mWriteProviders;

    /*************************************************
     * Member Methods (Public)
     *************************************************/

    /**
     * basic constructor of ArrayedDataProvider
     * 
     * @param context
     *          application context
     */
    public ArrayedDataProvider(final Context context) {
        // Both lists start empty, so until providers are added every load throws, objectExists and
        // both supports methods return false, and stores do nothing. The context argument is not
        // kept.
        mReadProviders = new ArrayList<AbstractDataProvider>();
        mWriteProviders = new ArrayList<AbstractDataProvider>();
    }

    /**
     * adds a read provider to the array of providers used for read operations
     * 
     * @param provider
     *          the provider to be added
     */
    public ArrayedDataProvider addReadProviders(final AbstractDataProvider... provider) {
        for (int i = 0; i < provider.length; i++) {
            // A provider already in the list, by equals, is skipped, so each appears at most once.
            // The order of addition is the order in which reads try the providers.
            if (!mReadProviders.contains(provider[i])) {
                mReadProviders.add(provider[i]);
            }
        }
        return this;
    }

    /**
     * adds a write provider to the array of providers used for write operations
     * 
     * @param provider
     *          the provider to be added
     */
    public ArrayedDataProvider addWriteProviders(final AbstractDataProvider... provider) {
        for (int i = 0; i < provider.length; i++) {
            if (!mWriteProviders.contains(provider[i])) {
                mWriteProviders.add(provider[i]);
            }
        }
        return this;
    }

    /**
     * removes a read provider from the array of providers used for read
     * operations
     * 
     * @param provider
     *          the provider to be removed
     */
    public ArrayedDataProvider removeReadProviders(final AbstractDataProvider... provider) {
        for (int i = 0; i < provider.length; i++) {
            // Because adds skip duplicates, one remove takes the provider out completely.
            // Providers not in the list are ignored.
            mReadProviders.remove(provider[i]);
        }

        return this;
    }

    /**
     * removes a write provider from the array of providers used for write
     * operations
     * 
     * @param provider
     *          the provider to be removed
     */
    public ArrayedDataProvider removeWriteProviders(final AbstractDataProvider... provider) {
        for (int i = 0; i < provider.length; i++) {
            mWriteProviders.remove(provider[i]);
        }

        return this;
    }

    /**
     * tries to find a read provider with matching tag in its list of providers
     * 
     * @param tag
     *          the tag the provider to be found should have
     * @return the fount AbstractDataProvider
     * @throws IOException
     *           Exception thrown when no provider can be found in list of
     *           providers
     */
    public AbstractDataProvider getReadProviderByTag(final String tag) throws IOException {
        Iterator<AbstractDataProvider> iterator = mReadProviders.iterator();
        AbstractDataProvider dataProvider = null;

        while (iterator.hasNext()) {
            dataProvider = iterator.next();

            // This is a linear search, and the first provider in list order with an equal tag
            // wins. A provider whose tag is null never matches a non-null tag.
            if (dataProvider.getTag().equals(tag)) {
                return dataProvider;
            }
        }
        // An absent tag is reported as an IOException, never as a null return.
        throw new IOException("Error: DataProvider with tag " + tag + " not contained");
    }

    /**
     * tries to find a write provider with matching tag in its list of providers
     * 
     * @param tag
     *          the tag the provider to be found should have
     * @return the fount AbstractDataProvider
     * @throws IOException
     *           Exception thrown when no provider can be found in list of
     *           providers
     */
    public AbstractDataProvider getWriteProviderByTag(final String tag) throws IOException {
        Iterator<AbstractDataProvider> iterator = mWriteProviders.iterator();
        AbstractDataProvider dataProvider = null;

        while (iterator.hasNext()) {
            dataProvider = iterator.next();

            if (dataProvider.getTag().equals(tag)) {
                return dataProvider;
            }
        }
        throw new IOException("Error: DataProvider with tag " + tag + " not contained");
    }

    /*************************************************
     * Member Methods (AbstractDataProvider)
     *************************************************/

    /**
     * sets whether transformation of objects should be used in this and all
     * its read/write providers
     * 
     * @param enabled
     *          defines whether transformation operations should be enabled or
     *          not
     */
    @Override
    public void setTransformationEnabled(final boolean enabled) {
        // The flag goes to every provider in both lists. A provider registered for both reading
        // and writing receives the call twice.
        Iterator<AbstractDataProvider> iterator = mReadProviders.iterator();
        AbstractDataProvider dataProvider = null;

        while (iterator.hasNext()) {
            dataProvider = iterator.next();

            dataProvider.setTransformationEnabled(enabled);
        }

        iterator = mWriteProviders.iterator();
        dataProvider = null;

        while (iterator.hasNext()) {
            dataProvider = iterator.next();

            dataProvider.setTransformationEnabled(enabled);
        }
    }

    /**
     * registers dataprovider listener in all of its write/read providers
     * 
     * @param dataProviderListener
     *          the listener to be registered
     */
    @Override
    public void registerDataProviderListener(final IDataProviderListener dataProviderListener) {
        // Each provider in both lists gets the listener. A provider present in both lists is
        // registered twice, and how it handles that is up to the provider.
        Iterator<AbstractDataProvider> iterator = mReadProviders.iterator();
        AbstractDataProvider dataProvider = null;

        while (iterator.hasNext()) {
            dataProvider = iterator.next();
            dataProvider.registerDataProviderListener(dataProviderListener);
        }

        iterator = mWriteProviders.iterator();
        dataProvider = null;

        while (iterator.hasNext()) {
            dataProvider = iterator.next();

            dataProvider.registerDataProviderListener(dataProviderListener);
        }
    }

    /**
     * unregisters dataprovider listener in all of its write/read providers
     * 
     * @param dataProviderListener
     *          the listener to be unregistered
     */
    @Override
    public void unregisterDataProviderListener(final IDataProviderListener dataProviderListener) {
        // This mirrors registration. A provider in both lists receives two unregister calls.
        Iterator<AbstractDataProvider> iterator = mReadProviders.iterator();
        AbstractDataProvider dataProvider = null;

        while (iterator.hasNext()) {
            dataProvider = iterator.next();
            dataProvider.unregisterDataProviderListener(dataProviderListener);
        }

        iterator = mWriteProviders.iterator();
        dataProvider = null;

        while (iterator.hasNext()) {
            dataProvider = iterator.next();

            dataProvider.unregisterDataProviderListener(dataProviderListener);
        }
    }

    /**
     * registers transformation listener in all of its write/read providers
     * 
     * @param transformListener
     *          the listener to be registered
     */
    @Override
    public void registerTransformListener(final ITransformListener transformListener) {
        // This is the same fan-out as the data provider listener, so a provider in both lists is
        // registered twice.
        Iterator<AbstractDataProvider> iterator = mReadProviders.iterator();
        AbstractDataProvider dataProvider = null;

        while (iterator.hasNext()) {
            dataProvider = iterator.next();

            dataProvider.registerTransformListener(transformListener);
        }

        iterator = mWriteProviders.iterator();
        dataProvider = null;

        while (iterator.hasNext()) {
            dataProvider = iterator.next();

            dataProvider.registerTransformListener(transformListener);
        }
    }

    /**
     * unregisters transformation listener in all of its write/read providers
     *
     * @param transformListener
     *          the listener to be unregistered
     */
    @Override
    public void unregisterTransformListener(final ITransformListener transformListener) {
        Iterator<AbstractDataProvider> iterator = mReadProviders.iterator();
        AbstractDataProvider dataProvider = null;

        while (iterator.hasNext()) {
            dataProvider = iterator.next();

            dataProvider.unregisterTransformListener(transformListener);
        }

        iterator = mWriteProviders.iterator();
        dataProvider = null;

        while (iterator.hasNext()) {
            dataProvider = iterator.next();

            dataProvider.unregisterTransformListener(transformListener);
        }
    }

    /**
     * stores an object using each of its non-blocked write providers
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

        // A null options object, or options of any other class, means no provider is blocked,
        // because instanceof is false for null.
        ArrayedDataProviderOptions providerOpts = null;

        if (options instanceof ArrayedDataProviderOptions) {
            providerOpts = (ArrayedDataProviderOptions) options;
        }

        // Writes go to every non-blocked provider in list order. An IOException from one provider
        // ends the loop: earlier providers keep their write and later ones are not written.
        // storeObject is called without the options.
        for (AbstractDataProvider dataProvider : mWriteProviders) {
            if (providerOpts == null
                    || !providerOpts.getBlockedWriteProviders()
                    .contains(dataProvider.getTag())) {
                dataProvider.storeObject(objIdentifier, obj);
            }
        }
    }

    /**
     * loads an object using any of its read providers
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

        ArrayedDataProviderOptions providerOpts = null;

        if (options instanceof ArrayedDataProviderOptions) {
            providerOpts = (ArrayedDataProviderOptions) options;
        }
        // Providers are tried in list order, and the first non-blocked one that returns a non-null
        // object wins.
        for (AbstractDataProvider dataProvider : mReadProviders) {
            if (providerOpts == null
                    || !providerOpts.getBlockedReadProviders()
                    .contains(dataProvider.getTag())) {
                try {
                    // typeOfT must be a Class here. Any other Type makes the cast throw
                    // ClassCastException, which the IOException handler below does not catch.
                    T obj = (T) dataProvider.loadObject(objectIdentifier, (Class) typeOfT);
                    if (obj != null) {
                        return obj;
                    } else {
                        // A null result is turned into an IOException, so it takes the same path
                        // as a failed load and the next provider is tried.
                        throw new IOException("Could not load " + objectIdentifier + " from " +
                                dataProvider.getClass());
                    }
                } catch (IOException e) {
                    // try the next provider
                    e.printStackTrace();
                }
            }
        }
        // This is reached when every provider failed, every provider was blocked, or the read list
        // is empty.
        throw new IOException(getTag() + " could not find " + objectIdentifier + " in any storage");
    }

    /**
     * checks if an object exists using any of its read providers
     * 
     * @param objectIdentifier
     *          key of the object
     * @return whether the object under that key exists using any of its read
     *         providers
     */
    @Override
    public boolean objectExists(final String objectIdentifier) {
        Iterator<AbstractDataProvider> iterator = mReadProviders.iterator();
        AbstractDataProvider dataProvider = null;

        while (iterator.hasNext()) {
            dataProvider = iterator.next();

            // Blocking options do not apply here. A provider that loads would skip still counts if
            // it has the object.
            if (dataProvider.objectExists(objectIdentifier)) {
                return true;
            }
        }

        return false;
    }

    /**
     * stores a collection using each of its non-blocked write providers
     *
     * @param identifier
     *          key for the collection
     * @param objects
     *          the collection containing the objects to put in the storage
     * @param options
     *          provider options
     */
    @Override
    public <T> void storeGenericCollection(final String identifier,
                                           final Collection<T> objects,
                                           final DataProviderOptions options) throws IOException {

        ArrayedDataProviderOptions providerOpts = null;

        if (options instanceof ArrayedDataProviderOptions) {
            providerOpts = (ArrayedDataProviderOptions) options;
        }

        // This has the same rules as storeGenericObject: list order, skipping blocked tags, and
        // the first IOException aborts the remaining writes.
        for (AbstractDataProvider dataProvider : mWriteProviders) {
            if (providerOpts == null
                    || !providerOpts.getBlockedWriteProviders()
                    .contains(dataProvider.getTag())) {
                dataProvider.storeCollection(identifier, objects);
            }
        }
    }

    /**
     * loads an indexed collection using any of its read providers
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

        ArrayedDataProviderOptions providerOpts = null;

        if (options instanceof ArrayedDataProviderOptions) {
            providerOpts = (ArrayedDataProviderOptions) options;
        }

        for (AbstractDataProvider dataProvider : mReadProviders) {
            if (providerOpts == null
                    || !providerOpts.getBlockedReadProviders()
                    .contains(dataProvider.getTag())) {
                try {
                    // The same Class cast applies. The first provider that completes without an
                    // IOException ends the search, even if it added nothing.
                    dataProvider.loadCollectionIndexed(identifier, (Class) typeOfT, indexes, resultContainer);
                    return;
                } catch (IOException e) {
                    // try the next provider
                    e.printStackTrace();
                }
            }
        }
        // This is reached when every provider failed, every provider was blocked, or the read list
        // is empty.
        throw new IOException(getTag() + " could not find " + identifier + " in any storage");
    }

    /**
     * true if any of its read providers supports reading
     *
     * @return true if any of its read providers supports reading
     */
    @Override
    public boolean supportsReading() {
        Iterator<AbstractDataProvider> iterator = mReadProviders.iterator();
        AbstractDataProvider dataProvider = null;

        while (iterator.hasNext()) {
            dataProvider = iterator.next();

            if (dataProvider.supportsReading()) {
                return true;
            }
        }

        return false;
    }

    /**
     * true if any of its write providers supports writing
     *
     * @return true if any of its write providers supports writing
     */
    @Override
    public boolean supportsWriting() {
        Iterator<AbstractDataProvider> iterator = mWriteProviders.iterator();
        AbstractDataProvider dataProvider = null;

        while (iterator.hasNext()) {
            dataProvider = iterator.next();

            if (dataProvider.supportsWriting()) {
                return true;
            }
        }

        return false;
    }

    /**
     * tag describing the ArrayedDataProvider
     *
     * @return tag describing the ArrayedDataProvider
     */
    @Override
    public String getTag() {
        // Every ArrayedDataProvider has this same tag, so nested instances cannot be told apart by
        // getXProviderByTag or by the blocked-tag sets.
        return "arrayprovider";
    }
}
