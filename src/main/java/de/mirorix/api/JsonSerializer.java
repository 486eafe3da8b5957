package de.mirorix.api;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Set;

/**
 * Singleton class using gson for (de-)serializing objects
 * Used in AbstractJsonProvider
 */
public class JsonSerializer {

    /*************************************************
     * Member Variables
     */

    private Gson gson;

    /**
     * encoding used for de/serializing objects
     */
    private final static String DEFAULT_ENCODING = "utf-8";

    /**
     * singleton instance
     */
    private static JsonSerializer unique = null;

    /*************************************************
     * Constructor
     */

    /**
     * basic private constructor initializing gson with default config
     */
    private JsonSerializer() {
        gson = new Gson();
    }

    /*************************************************
     * Member Methods
     */

    /**
     * retrieve unique instance of JsonSerializer
     *
     * @return unique instance of JsonSerializer
     */
    public static JsonSerializer instance() {
        // The instance is created lazily on first use, and that single Gson is then shared by all
        // JSON providers.
        if (unique == null) {
            unique = new JsonSerializer();
        }
        return unique;
    }

    /**
     * serializes an object to the fiven outputstream
     *
     * @param stream
     *          the outputstream to write to
     * @param obj
     *          the object to be serialized
     * @param <T>
     *          inferred type of objects to be written
     */
    public <T> void serializeObjectToStream(OutputStream stream, T obj) throws IOException {
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(stream, DEFAULT_ENCODING));
        try {
            // This serialises by the runtime class, so subclass fields are written. obj must not be
            // null.
            gson.toJson(obj, obj.getClass(), writer);
            writer.flush();
        } finally {
            // Closing the writer also closes the stream that was passed in, so callers must not reuse
            // it.
            writer.close();
        }
    }

    /**
     * deserializes an object from the given inputstream
     *
     * @param stream
     *          the inputstream to read from
     * @param typeOfT
     *          the Type of the object
     * @param consumeWrapper
     *          defines whether object should be extracted from
     *          wrapper results like
     *          {
     *              "prop1": ...,
     *              "prop2": ...,
     *              "objs": [...]
     *          }
     * @param <T>
     *          inferred type of object to be read
     */
    public <T> T deserializeObjectFromStream(InputStream stream, Type typeOfT, boolean consumeWrapper)
            throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(stream, DEFAULT_ENCODING));
        T object;
        try {
            // This consumes the opening brace and the first property name, so the value of the first
            // property is what gets read, whatever its name.
            if (consumeWrapper && reader.peek() == JsonToken.BEGIN_OBJECT) {
                reader.beginObject();

                reader.nextName();
            }

            // If that value is an array, its bracket is consumed and only the first element is parsed.
            // For example, {"objs":[{a},{b}]} yields {a}. The same happens for a bare top-level array.
            if (consumeWrapper && reader.peek() == JsonToken.BEGIN_ARRAY) {
                reader.beginArray();
            }

            object = gson.fromJson(reader, typeOfT);
        } finally {
            // The rest of the input is not read. Closing the reader also closes the stream.
            reader.close();
        }

        return object;
    }

    /**
     * serializes a collection of objects to the given outputstream
     *
     * @param stream
     *          the outputstream to write to
     * @param objects
     *          the collection containinig the objects to be serialized
     * @param <T>
     *          inferred type of objects to be written
     */
    public <T> void serializeTypedCollectionToStream(OutputStream stream, Collection<T> objects)
            throws IOException {
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(stream, DEFAULT_ENCODING));
        try {
            writer.beginArray();

            for(T obj : objects) {
                gson.toJson(obj, obj.getClass(), writer);
            }

            writer.endArray();
            writer.flush();
        } finally {
            writer.close();
        }
    }

    /**
     * deserializes a collection of objects from given inputstream
     *
     * @param stream
     *          the inputstream to read from
     * @param typeOfT
     *          the Type of collections objects
     * @param consumeWrapper
     *          defines whether first element of stream has to be consumed first. Used when stream
     *          is deserialized from special formats where the collection is packed into an object
     *          like e.g.
     *          {
     *              "prop1": ...,
     *              "prop2": ...,
     *              "objs": [...]
     *          }
     * @param result
     *          the collection containing the objects to deserialize
     * @param <T>
     *          inferred type of objects to be read
     *
     * @throws IllegalArgumentException
     *          if resultContainer is null
     */
    public <T> void deserializeTypedCollectionFromStream(InputStream stream,
                                                         Type typeOfT,
                                                         boolean consumeWrapper,
                                                         Collection<T> result)
            throws IOException, IllegalArgumentException {

        deserializeTypedCollectionFromStream(stream, typeOfT, null, consumeWrapper, result);
    }

    /**
     * deserializes a collection of objects from given inputstream
     *
     * indexes can be given to only parse the elements contained in the filter.
     *
     * @param stream
     *          the inputstream to read from
     * @param typeOfT
     *          the Type of collections objects
     * @param indexes
     *          set containing integers for each index to be selected
     * @param consumeWrapper
     *          defines whether first element of stream has to be consumed first. Used when stream
     *          is deserialized from special formats where the collection is packed into an object
     *          like e.g.
     *          {
     *              "prop1": ...,
     *              "prop2": ...,
     *              "objs": [...]
     *          }
     * @param result
     *          the collection containing the objects to deserialize
     * @param <T>
     *          inferred type of objects to be read
     *
     * @throws IllegalArgumentException
     *          if resultContainer is null
     */
    public <T> void deserializeTypedCollectionFromStream(InputStream stream, Type typeOfT,
                                                         Set<Integer> indexes,
                                                         boolean consumeWrapper,
                                                         Collection<T> result)
            throws IOException, IllegalArgumentException {

        // The null check comes before clear() so that a null result fails with a clear message.
        if (result == null) {
            throw new IllegalArgumentException("resulting collection can't be null");
        }

        // Earlier contents are discarded up front. If parsing fails later, result holds only the
        // elements read so far.
        result.clear();

        JsonReader reader = new JsonReader(new InputStreamReader(stream, DEFAULT_ENCODING));
        try {
            if (consumeWrapper && reader.peek() == JsonToken.BEGIN_OBJECT) {
                reader.beginObject();
                // consume object name
                reader.nextName();
            }

            int i = 0;

            // After an optional wrapper the value must be an array. Otherwise Gson's JsonReader throws
            // IllegalStateException, not IOException.
            reader.beginArray();

            while (reader.hasNext()) {
                // i counts skipped elements too, so indexes refer to positions in the full array. For
                // example, {0,2} on [a,b,c,d] gives [a,c]. Indexes past the end are ignored, an empty
                // set adds nothing, and null takes everything.
                if (indexes != null && !indexes.contains(i)) {
                    // skip elements not selected by the index filter
                    reader.skipValue();
                    i++;
                    continue;
                }

                T object = gson.fromJson(reader, typeOfT);
                result.add(object);
                i++;
            }

            // Properties after the array inside a wrapper object are never read.
            reader.endArray();
        } finally {
            reader.close();
        }
    }
}
