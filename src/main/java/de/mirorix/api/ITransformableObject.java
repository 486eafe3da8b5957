package de.mirorix.api;

/**
 * An object as delivered by a source (e.g. the web), which can be transformed into the object
 * the app works with.
 *
 * @param <T>
 *          type of the object this one is transformed into
 */
public interface ITransformableObject<T> {

    /**
     * transforms this object
     *
     * @return the transformed object
     */
    public T transform();
}
