package de.mirorix.api;

/**
 * Listener informed by a data provider whenever it has transformed a loaded object
 */
public interface ITransformListener {

    /**
     * called after an object was transformed
     *
     * @param transformable
     *              the object as it was loaded
     * @param transformed
     *              result of the transformation
     */
    public void onObjectTransformed(ITransformableObject<?> transformable, Object transformed);
}
