package de.mirorix.api;

/**
 * AbstractJsonProvider is a subclass of AbstractDataProvider for providers storing their
 * objects as json, using the shared JsonSerializer.
 */
public abstract class AbstractJsonProvider extends AbstractDataProvider {

    /**
     * @return the serializer used for (de-)serializing objects
     */
    protected JsonSerializer getJsonSerializer() {
        return JsonSerializer.instance();
    }
}
