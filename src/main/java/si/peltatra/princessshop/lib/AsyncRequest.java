/*
 * Runs one HTTP request on an AsyncTask: the constructor stores the method, the parameters and a
 * type tag, doInBackground builds the form body, sends it and reads the whole reply, and
 * onPostExecute hands reply and tag to the caller. The Activity or Fragment passed in must
 * implement OnAsyncRequestComplete, because the public constructors cast it to that interface. The
 * tag lets one caller route several kinds of reply through a single callback.
 */
package si.peltatra.princessshop.lib;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONException;

/**
 * Sends one request with its parameters form-encoded and hands the reply body, with the request
 * type, back to the caller on the main thread. A request that fails hands back
 * Globals.RESPONSE_CANCELLED.
 */
public class AsyncRequest extends AsyncTask<String, Integer, String> {

    /**
     * Any JSONException the implementation throws while parsing is caught and printed in
     * onPostExecute, so it goes no further.
     */
    public interface OnAsyncRequestComplete {
        void asyncResponse(String response, int type) throws JSONException;
    }

    private OnAsyncRequestComplete caller;
    private String method;
    private ArrayList<NameValuePair> parameters;
    /**
     * Returned untouched with the reply, e.g. NewsFragmentTest passes Globals.TYPE_NEWS to tell a
     * news reply apart.
     */
    private int type;

    public AsyncRequest(Activity activity, String method, ArrayList<NameValuePair> parameters, int type) {
        // The cast throws ClassCastException right here if the activity does not implement
        // OnAsyncRequestComplete.
        this((OnAsyncRequestComplete) activity, method, parameters, type);
    }

    public AsyncRequest(Fragment fragment, String method, ArrayList<NameValuePair> parameters, int type) {
        this((OnAsyncRequestComplete) fragment, method, parameters, type);
    }

    private AsyncRequest(OnAsyncRequestComplete caller, String method, ArrayList<NameValuePair> parameters, int type) {
        this.caller = caller;
        this.method = method;
        this.parameters = parameters;
        this.type = type;
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            // Only the first URL is used; any further arguments to execute are ignored.
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setRequestMethod(method);
            // Output must be enabled before getOutputStream; a body is always written, an empty
            // one when there are no parameters.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            StringBuilder form = new StringBuilder();
            if (parameters != null) {
                for (NameValuePair pair : parameters) {
                    // '&' goes only between pairs, e.g. (a, "1") and (b, "x y") give "a=1&b=x+y",
                    // since URLEncoder turns a space into '+'.
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    // A null value is sent as an empty string, giving "name=".
                    form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
                }
            }
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();

            // An HTTP error status makes getInputStream throw, which lands in the catch below.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads 4096-byte chunks until read returns -1, then decodes the whole body as UTF-8
            // at once, so a multi-byte character split across chunks is still decoded correctly.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            connection.disconnect();
            return body.toString("UTF-8");
        } catch (IOException e) {
            Helper.Log("request failed: " + urls[0] + " " + e);
            return Globals.RESPONSE_CANCELLED;
        }
    }

    @Override
    protected void onPostExecute(String response) {
        try {
            caller.asyncResponse(response, type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
