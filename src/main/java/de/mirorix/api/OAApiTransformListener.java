/*
 * Caches the details behind a web toptip tree whenever such a tree has been transformed. For each
 * entry of the tree's request map, the entry's id list is turned into request strings, and each
 * request loads a "details-" collection through the read provider tagged "WebProvider". The merged
 * result is then written through the API's data provider under a key built from the language and
 * the entry key.
 */
package de.mirorix.api;

import android.content.Context;

import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.WebTopTipTree;
import de.mirorix.utils.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ITransformListener implementation writing the web toptip details to the cache
 */
public class OAApiTransformListener implements ITransformListener {

    /*************************************************
     * Member Variables
     */

    /**
     * current application context
     */
    private Context mContext;

    /*************************************************
     * Constructor
     */

    /**
     * basic constructor
     *
     * @param context current application context
     */
    public OAApiTransformListener(Context context) {
        mContext = context;
    }

    /*************************************************
     * Member Methods (implemented methods and classes)
     */

    /**
     * writes webtoptip details to cache, if contained in object to transform
     *
     * @param transformable
     *              object to be transformed
     * @param transformed
     *              result of the transformation
     */
    @Override
    public void onObjectTransformed(final ITransformableObject<?> transformable,
                                    final Object transformed) {
        Log.e(getClass(), "onObjectTransformed()");
        if (transformable instanceof WebTopTipTree) {
            Log.e(getClass(), "onObjectTransformed() -  webtoptiptree");
            OAApiV2 api = OAApiV2.instance(mContext);
            WebTopTipTree tree = (WebTopTipTree) transformable;

            final Map<String, List<String>> requestMap = tree.getRequestMap();

            // Each entry has its own try block, so an IOException for one key drops only that key
            // and the loop goes on.
            for (Map.Entry<String, List<String>> entry : requestMap.entrySet()) {
                try {
                    List<TourOrPoi> objects = new ArrayList<TourOrPoi>();
                    final String[] requests = WebUtils.requestifyIdCollection(entry.getValue());

                    for (int i = 0; i < requests.length; i++) {
                        // A new container for each request keeps each load separate before its
                        // objects are appended to the merged list.
                        List<TourOrPoi> container = new ArrayList<TourOrPoi>();
                        // The load key is "details-" plus the request string. For request "x1" it
                        // is "details-x1".
                        api.getDataProvider()
                                .getReadProviderByTag("WebProvider")
                                .loadCollection("details-".concat(requests[i]), TourOrPoi.class, container);

                        objects.addAll(container);
                    }

                    // Nothing is written for a key whose requests returned no objects. Otherwise,
                    // with language "de" and key "k", the store key is "oids-de-k".
                    if (objects.size() > 0) {
                        api.getDataProvider().storeCollection(
                                "oids-".concat(api.getLanguage(mContext)).concat("-")
                                        .concat(entry.getKey()),
                                objects);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
