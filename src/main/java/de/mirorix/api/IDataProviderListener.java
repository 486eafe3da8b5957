package de.mirorix.api;

import java.util.Collection;

/**
 * Listener informed by a data provider about objects and collections it has loaded or stored
 */
public interface IDataProviderListener {

    /**
     * an object was loaded
     *
     * @param providerTag
     *          tag of the provider that loaded it
     * @param typedIdentifier
     *          the identifier the object was requested with
     * @param resolvedIdentifier
     *          the identifier the provider resolved it to (e.g. a url)
     * @param object
     *          the loaded object
     */
    public <T> void objectLoaded(String providerTag, String typedIdentifier,
                                 String resolvedIdentifier, T object);

    /**
     * an object was stored
     */
    public <T> void objectStored(String providerTag, String typedIdentifier,
                                 String resolvedIdentifier, T object);

    /**
     * a collection was loaded
     */
    public <T> void collectionLoaded(String providerTag, String typedIdentifier,
                                     String resolvedIdentifier, Collection<T> objects);

    /**
     * a collection was stored
     */
    public <T> void collectionStored(String providerTag, String typedIdentifier,
                                     String resolvedIdentifier, Collection<T> objects);
}
