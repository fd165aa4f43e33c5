/*
 * Sends form-encoded POST requests through one lazily created Volley queue shared by all
 * instances, then routes each reply to a handler. Each instance holds a target url and an optional
 * ResponseHandler. With a handler set, success and failure go to it; without one, a success goes
 * to GameBridge.processResponse and a failure is dropped. setContext must be called before the
 * first request, because the queue is built from the static context.
 */
package app.facebook;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import app.admon.GameBridge;

public class ServerRequest {

    /**
     * Both callbacks have logging defaults, so a subclass overrides only the ones it needs.
     */
    public abstract static class ResponseHandler {
        public void onSuccess(String response) {
            Log.e("solitaireassociation", "ServerResponseHandler onSuccess not handled");
        }

        public void onFailure(VolleyError error) {
            Log.e("solitaireassociation", "ServerResponseHandler onFailure not handled");
        }
    }


    public String url;

    public ResponseHandler responseHandler = null;

    public ServerRequest(String url) {
        this.url = url;
    }

    public static Context context;

    public static void setContext(Context context) {
        ServerRequest.context = context;
    }

    private static RequestQueue sharedRequestQueue;

    /**
     * Synchronized so that concurrent first calls build only one queue from the static context.
     */
    private static synchronized RequestQueue getRequestQueue() {
        if (sharedRequestQueue == null) {
            sharedRequestQueue = Volley.newRequestQueue(context);
        }
        return sharedRequestQueue;
    }

    /**
     * A failure is forwarded only when a handler is set; otherwise nothing further happens.
     */
    public void processError(VolleyError e) {
        if (responseHandler != null) {
            responseHandler.onFailure(e);
        }
    }

    public void processResponse(String response) {

        if (responseHandler != null) {
            responseHandler.onSuccess(response);
        } else {
            GameBridge.processResponse(response); // default
        }
    }

    /**
     * Volley delivers both listeners on the main thread. The form body comes from params through
     * getParams, and the header override sets the form content type. Setup exceptions go to
     * Crashlytics, while network errors arrive through processError.
     */
    public void sendHttpRequest(final String controller, final String action, final HashMap<String, String> params) {
        try {
            // Reuses one request queue shared by all calls.
            RequestQueue requestQueue = getRequestQueue();
            StringRequest postRequest = new StringRequest(Request.Method.POST, this.url,
                    new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.i("solitaireassociation","Controller:"+controller+";Action:"+action+" success response"+response);
                            processResponse(response);
                        }
                    },
                    new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.i("solitaireassociation","Controller:"+controller+";Action:"+action+" error response:"+error.getMessage());
                            processError(error);
                        }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    return headers;
                }

                @Override
                public Map getParams() {
                    return params;
                }
            };

            requestQueue.add(postRequest);
        } catch (Exception e) {
            Analytics2.logException(e);
        }
    }

    /**
     * Replaces any previous handler; passing null sends later successful responses back to
     * GameBridge.
     */
    public void setServerRespHandlerObject(ResponseHandler respHandlerObject) {
        this.responseHandler = respHandlerObject;
    }

}
