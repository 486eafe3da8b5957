package de.mirorix.api;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * AbstractDataProvider is the base of all data providers.
 * <p>
 * Subclasses implement the generic load and store operations. The public entry points
 * (loadObject, storeObject, loadCollection, loadCollectionIndexed, storeCollection) resolve the
 * typed identifier, apply a matching transformation rule and tell the registered listeners.
 * </p>
 */
public abstract class AbstractDataProvider {

    /*************************************************
     * Member Variables
     *************************************************/

    /**
     * defines whether transformation rules are applied
     */
    private boolean mTransformationEnabled;

    /**
     * rules applied when transformation is enabled
     */
    private TransformationRules mTransformationRules = new TransformationRules();

    /**
     * listeners told about loaded and stored objects
     */
    private List<IDataProviderListener> mDataProviderListeners = new ArrayList<IDataProviderListener>();

    /**
     * listeners told about transformed objects
     */
    private List<ITransformListener> mTransformListeners = new ArrayList<ITransformListener>();

    /*************************************************
     * Abstract Member Methods
     *************************************************/

    public abstract <T> void storeGenericObject(String objectIdentifier, T obj,
                                                DataProviderOptions options) throws IOException;

    public abstract <T> T loadGenericObject(String objectIdentifier, Type typeOfT,
                                            DataProviderOptions options) throws IOException;

    public abstract boolean objectExists(String objectIdentifier);

    public abstract <T> void storeGenericCollection(String identifier, Collection<T> objects,
                                                    DataProviderOptions options) throws IOException;

    public abstract <T> void loadGenericCollectionIndexed(String identifier, Type typeOfT,
                                                          Set<Integer> indexes,
                                                          Collection<T> resultContainer,
                                                          DataProviderOptions options)
            throws IOException, IllegalArgumentException;

    public abstract boolean supportsReading();

    public abstract boolean supportsWriting();

    public abstract String getTag();

    /*************************************************
     * Member Methods (public)
     *************************************************/

    /**
     * resolves a typed identifier (e.g. "tourtree-full-de") to the identifier used by this
     * provider (e.g. a url). By default the typed identifier is used as it is.
     *
     * @param typedIdentifier
     *          the identifier to resolve
     * @return the resolved identifier, or null if this provider can't resolve it
     */
    public String resolveIdentifier(final String typedIdentifier) {
        return typedIdentifier;
    }

    /**
     * sets whether transformation rules are applied
     *
     * @param enabled
     *          defines whether transformation operations should be enabled or not
     */
    public void setTransformationEnabled(final boolean enabled) {
        mTransformationEnabled = enabled;
    }

    /**
     * adds a transformation rule used when objects of the target class are loaded
     *
     * @param targetClass
     *          the requested class
     * @param rule
     *          the rule naming the class to load and transform instead
     */
    public <T> void addTransformationRule(final Class<T> targetClass,
                                          final TransformationRules.TransformationRule<? super T> rule) {
        mTransformationRules.addRule(targetClass, rule);
    }

    public void registerDataProviderListener(final IDataProviderListener dataProviderListener) {
        if (!mDataProviderListeners.contains(dataProviderListener)) {
            mDataProviderListeners.add(dataProviderListener);
        }
    }

    public void unregisterDataProviderListener(final IDataProviderListener dataProviderListener) {
        mDataProviderListeners.remove(dataProviderListener);
    }

    public void registerTransformListener(final ITransformListener transformListener) {
        if (!mTransformListeners.contains(transformListener)) {
            mTransformListeners.add(transformListener);
        }
    }

    public void unregisterTransformListener(final ITransformListener transformListener) {
        mTransformListeners.remove(transformListener);
    }

    public <T> T loadObject(final String typedIdentifier, final Class<T> clazz) throws IOException {
        return loadObject(typedIdentifier, clazz, null);
    }

    /**
     * loads an object, transformed where a rule applies
     *
     * @param typedIdentifier
     *          key for the object
     * @param clazz
     *          class of the object
     * @param options
     *          provider options, null for the defaults
     * @return the loaded object
     */
    public <T> T loadObject(final String typedIdentifier, final Class<T> clazz,
                            final DataProviderOptions options) throws IOException {
        String resolvedIdentifier = resolve(typedIdentifier);
        TransformationRules.TransformationRule<?> rule = findRule(clazz, typedIdentifier);
        T object;

        if (rule != null) {
            ITransformableObject<?> transformable = loadGenericObject(resolvedIdentifier,
                    rule.getSourceClass(), rule.getLoadOptions());
            object = transform(transformable, clazz);
        } else {
            object = loadGenericObject(resolvedIdentifier, clazz, orDefault(options));
        }

        for (IDataProviderListener listener : mDataProviderListeners) {
            listener.objectLoaded(getTag(), typedIdentifier, resolvedIdentifier, object);
        }
        return object;
    }

    public <T> void storeObject(final String typedIdentifier, final T obj) throws IOException {
        storeObject(typedIdentifier, obj, null);
    }

    /**
     * stores an object (transformation is not supported when storing)
     */
    public <T> void storeObject(final String typedIdentifier, final T obj,
                                final DataProviderOptions options) throws IOException {
        String resolvedIdentifier = resolve(typedIdentifier);

        storeGenericObject(resolvedIdentifier, obj, orDefault(options));

        for (IDataProviderListener listener : mDataProviderListeners) {
            listener.objectStored(getTag(), typedIdentifier, resolvedIdentifier, obj);
        }
    }

    public <T> void loadCollection(final String typedIdentifier, final Class<T> clazz,
                                   final Collection<T> resultContainer) throws IOException {
        loadCollectionIndexed(typedIdentifier, clazz, null, resultContainer, null);
    }

    public <T> void loadCollection(final String typedIdentifier, final Class<T> clazz,
                                   final Collection<T> resultContainer,
                                   final DataProviderOptions options) throws IOException {
        loadCollectionIndexed(typedIdentifier, clazz, null, resultContainer, options);
    }

    public <T> void loadCollectionIndexed(final String typedIdentifier, final Class<T> clazz,
                                          final Set<Integer> indexes,
                                          final Collection<T> resultContainer) throws IOException {
        loadCollectionIndexed(typedIdentifier, clazz, indexes, resultContainer, null);
    }

    /**
     * loads the elements of a collection (all of them if indexes is null) into resultContainer,
     * transformed where a rule applies
     */
    public <T> void loadCollectionIndexed(final String typedIdentifier, final Class<T> clazz,
                                          final Set<Integer> indexes,
                                          final Collection<T> resultContainer,
                                          final DataProviderOptions options) throws IOException {
        String resolvedIdentifier = resolve(typedIdentifier);
        TransformationRules.TransformationRule<?> rule = findRule(clazz, typedIdentifier);

        if (rule != null) {
            List<ITransformableObject<?>> transformables = new ArrayList<ITransformableObject<?>>();
            loadGenericCollectionIndexed(resolvedIdentifier, rule.getSourceClass(), indexes,
                    transformables, rule.getLoadOptions());
            resultContainer.clear();
            for (ITransformableObject<?> transformable : transformables) {
                resultContainer.add(transform(transformable, clazz));
            }
        } else {
            loadGenericCollectionIndexed(resolvedIdentifier, clazz, indexes, resultContainer,
                    orDefault(options));
        }

        for (IDataProviderListener listener : mDataProviderListeners) {
            listener.collectionLoaded(getTag(), typedIdentifier, resolvedIdentifier, resultContainer);
        }
    }

    public <T> void storeCollection(final String typedIdentifier, final Collection<T> objects)
            throws IOException {
        storeCollection(typedIdentifier, objects, null);
    }

    /**
     * stores a collection (transformation is not supported when storing)
     */
    public <T> void storeCollection(final String typedIdentifier, final Collection<T> objects,
                                    final DataProviderOptions options) throws IOException {
        String resolvedIdentifier = resolve(typedIdentifier);

        storeGenericCollection(resolvedIdentifier, objects, orDefault(options));

        for (IDataProviderListener listener : mDataProviderListeners) {
            listener.collectionStored(getTag(), typedIdentifier, resolvedIdentifier, objects);
        }
    }

    /*************************************************
     * Member Methods (private)
     *************************************************/

    private String resolve(final String typedIdentifier) throws IOException {
        String resolvedIdentifier = resolveIdentifier(typedIdentifier);

        if (resolvedIdentifier == null) {
            throw new IOException(getTag() + " can't resolve " + typedIdentifier);
        }
        return resolvedIdentifier;
    }

    private TransformationRules.TransformationRule<?> findRule(final Class<?> clazz,
                                                               final String typedIdentifier) {
        return mTransformationEnabled ? mTransformationRules.findRule(clazz, typedIdentifier) : null;
    }

    private <T> T transform(final ITransformableObject<?> transformable, final Class<T> clazz) {
        Object transformed = transformable.transform();

        for (ITransformListener listener : mTransformListeners) {
            listener.onObjectTransformed(transformable, transformed);
        }
        return clazz.cast(transformed);
    }

    private static DataProviderOptions orDefault(final DataProviderOptions options) {
        return options != null ? options : DataProviderOptions.builder().build();
    }
}
