/*
 * Sends JSON requests to the community server over Apache HttpClient and turns each outcome into a
 * JSONObject. The get, post and put methods append the request path to the base URL, pass it
 * through ServerSetting.apply, set JSON and User-Agent headers, and hand the request to
 * executeRequest. executeRequest parses the response body, or substitutes a status object from
 * UserData when the host is unreachable or the body is missing or not JSON. The static helpers
 * build the paths that take ids or tokens, and the held Context serves the User-Agent lookup and
 * is exposed to callers that need system services.
 */
package de.mirorix.community;

import android.content.Context;

import de.mirorix.api.OAApiV1;
import de.mirorix.api.ServerSetting;
import de.mirorix.utils.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityApi {

    /**
     * Request paths are appended directly after this prefix, so they must not start with a slash.
     */
    private static final String communityUrl = "https://community.example/api/";

    public static String REGISTER_REQUEST = "community/register";
    public static String ACTIVATION_REQUEST = "community/resendactivationemail";
    public static String LOGIN_REQUEST = "community/login";
    public static String LOGOUT_REQUEST = "community/logout";
    public static String RESET_PASSWORD_REQUEST = "community/resetpasswordmail";

    private static String CHANGE_PASSWORD_HASH_REQUEST = "community/changepassword?hash=%s";
    private static String CHANGE_PASSWORD_TOKEN_REQUEST = "user/%d/changepassword?token=%s";
    private static String USER_PROFILE_REQUEST = "user/%d?token=%s";

    private Context mContext;

   /**
    * The hash is inserted as given, so "a1" gives "community/changepassword?hash=a1".
    */
   public static String createChangePasswordHashRequest(String hash) {
        return String.format(CHANGE_PASSWORD_HASH_REQUEST, hash);
    }

    /**
     * The %d takes the int id, so oaId 42 and token "t" give "user/42/changepassword?token=t".
     */
    public static String createChangePasswordTokenRequest(int oaId, String token) {
        return String.format(CHANGE_PASSWORD_TOKEN_REQUEST, oaId, token);
    }

    /**
     * Has the same shape as the token request: oaId 7 and token "t" give "user/7?token=t".
     */
    public static String createProfileRequest(int oaId, String token) {
        return String.format(USER_PROFILE_REQUEST, oaId, token);
    }

    public CommunityApi(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Posts entityString as a UTF-8 JSON body to the base URL plus request, and returns the parsed
     * reply or a status object from executeRequest. The call blocks on the network, so it must run
     * off the main thread, as CommunityPostTask does.
     */
    public JSONObject post(String request, String entityString) {
        String url = communityUrl + request;
        Log.d(getClass(), "Post: " + url);
        HttpPost httpPost = new HttpPost(ServerSetting.apply(url));
        httpPost.addHeader("Content-Type", "application/json");
        httpPost.addHeader("Accept", "application/json");
        httpPost.addHeader("User-Agent", OAApiV1.instance(mContext).getUserAgentHeaderValue());
        try {
            // Every Java runtime must support UTF-8, so the catch below only satisfies the checked
            // exception.
            httpPost.setEntity(new StringEntity(entityString, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        JSONObject response = executeRequest(httpPost);
        httpPost.abort();
        return response;
    }

    /**
     * Mirrors post step for step and differs only in the HTTP method.
     */
    public JSONObject put(String request, String entityString) {
        String url = communityUrl + request;
        Log.d(getClass(), "Put: " + url);
        HttpPut httpPut = new HttpPut(ServerSetting.apply(url));
        httpPut.addHeader("Content-Type", "application/json");
        httpPut.addHeader("Accept", "application/json");
        httpPut.addHeader("User-Agent", OAApiV1.instance(mContext).getUserAgentHeaderValue());
        try {
            httpPut.setEntity(new StringEntity(entityString, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        JSONObject response = executeRequest(httpPut);
        httpPut.abort();
        return response;
    }

    /**
     * Attaches no body, but the reply still goes through executeRequest and is mapped the same
     * way.
     */
    public JSONObject get(String request) {
        String url = communityUrl + request;
        Log.d(getClass(), "Get: " + url);
        HttpGet httpGet = new HttpGet(ServerSetting.apply(url));
        httpGet.addHeader("Content-Type", "application/json");
        httpGet.addHeader("Accept", "application/json");
        httpGet.addHeader("User-Agent", OAApiV1.instance(mContext).getUserAgentHeaderValue());
        JSONObject response = executeRequest(httpGet);
        httpGet.abort();
        return response;
    }

    /**
     * Runs one request on a fresh DefaultHttpClient and maps the result. A body is read as text
     * and parsed as JSON, a missing entity yields UserData.createNoResultStatus(), and an unknown
     * host, a protocol or I/O failure, or a body that is not valid JSON yields
     * UserData.createNoNetworkStatus(). The HTTP status code is not examined, so any response with
     * a JSON body is returned as parsed. Runtime exceptions propagate to the caller.
     */
    private JSONObject executeRequest(HttpUriRequest request) {
        JSONObject response = null;
        String content;
        // A new client per call means no cookies or pooled connections carry over between
        // requests, and the finally block shuts it down on every path.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            //authenticate at server
            httpClient.getCredentialsProvider()
                    .setCredentials(new AuthScope(null, -1),new UsernamePasswordCredentials("<USERNAME>", "<PASSWORD>"));
            // The credentials set just above apply to any host and port, because AuthScope(null,
            // -1) matches all of them.
            HttpResponse httpResponse = httpClient.execute(request);
            HttpEntity resultEntity = httpResponse.getEntity();
            if (resultEntity != null) {
                // fetch result
                content = EntityUtils.toString(resultEntity);
                Log.d(getClass(), "Response: " + content);
                // Parsing comes before the connection is released, so a parse failure jumps to the
                // JSONException branch and leaves cleanup to the finally block.
                response = new JSONObject(content);
                // release the connection resources
                resultEntity.consumeContent();
                httpClient.getCookieStore().clear();
                httpClient.getConnectionManager().shutdown();
                Log.d(getClass(), "Request successful");
            } else {
                response = UserData.createNoResultStatus();
            }
        } catch (UnknownHostException e) {
            // UnknownHostException and ClientProtocolException are subclasses of IOException, so
            // they must be caught before it. All of these branches end with the same no-network
            // status.
            Log.d(getClass(), "UnknownHostException catched");
            response = UserData.createNoNetworkStatus();
        } catch (ClientProtocolException e) {
            response = UserData.createNoNetworkStatus();
            e.printStackTrace();
        } catch (IOException e) {
            response = UserData.createNoNetworkStatus();
            e.printStackTrace();
        } catch (JSONException e) {
            response = UserData.createNoNetworkStatus();
            e.printStackTrace();
            Log.d(getClass(), "Recieved null from server");
        } finally {
            // Runs on success and failure alike; on the success path the manager was already shut
            // down above.
            httpClient.getConnectionManager().shutdown();
        }
        return response;
    }
}
