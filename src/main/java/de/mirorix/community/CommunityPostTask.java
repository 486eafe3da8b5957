/*
 * Runs one CommunityApi call on a background thread and delivers the JSON result to a listener on
 * the main thread. The post, put and get methods pack the method name, the path and an optional
 * body into a string array. doInBackground checks for a connected mobile or Wi-Fi network and
 * dispatches to the matching CommunityApi method. onPostExecute then hands the result to
 * IResponseListener.
 */
package de.mirorix.community;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import de.mirorix.utils.Log;

import org.json.JSONObject;

public class CommunityPostTask extends AsyncTask<String[], Void, JSONObject> {

    private IResponseListener mListener;
    private CommunityApi mApi;

    public CommunityPostTask(CommunityApi communityApi, IResponseListener listener) {
        mApi = communityApi;
        mListener = listener;
    }

    /**
     * An AsyncTask executes only once, so each instance serves a single post, put or get call. The
     * thread pool executor lets several tasks run at the same time instead of queueing one after
     * another.
     */
    public void post(String request, JSONObject entity) {
        String[] params = {"post", request, entity.toString()};
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[][]{params});
    }

    public void put(String request, JSONObject entity) {
        String[] params = {"put", request, entity.toString()};
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[][]{params});
    }

    public void get(String request) {
        String[] params = {"get", request};
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[][]{params});
    }

    @Override
    protected JSONObject doInBackground(String[]... params) {
        // params[0] is {method, path} or {method, path, body}, and only that first array is read.
        String method = params[0][0];
        String request = params[0][1];
        Log.d(getClass(), "request: " + request);

        String entity = null;
        if (params[0].length > 2) {
            entity = params[0][2];
            Log.d(getClass(), "entity: " + entity);
        }

        ConnectivityManager connectMgr = (ConnectivityManager) mApi.getContext().
                getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean doConnect = false;
        // Only mobile and Wi-Fi are checked. With neither connected, the server is not contacted
        // and a no-network status is returned.
        NetworkInfo mobile = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) {
            // mobile connected
            doConnect = true;
        } else {
            NetworkInfo wifi = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED) {
                // wifi connected
                doConnect = true;
            }
        }

        JSONObject response = null;

        if (doConnect) {
            // A method string other than these three leaves response null, so the listener is not
            // called.
            if (method.equals("get")) {
                response = mApi.get(request);
            } else if (method.equals("put")) {
                response = mApi.put(request, entity);
            } else if (method.equals("post")) {
                response = mApi.post(request, entity);
            }
        } else {
            response = UserData.createNoNetworkStatus();
        }

        return response;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        if (jsonObject != null && mListener != null) {
            mListener.onResponseReceived(jsonObject);
        }
    }

    public interface IResponseListener {
        void onResponseReceived(JSONObject jsonObject);
    }
}
