/*
 * Sends a DataPoint to the data API through a Volley queue. For each entry in binaries it GETs an
 * upload resource, PUTs the bytes to that resource's urlForUpload, and adds the resource's url to
 * fileUris. When the last PUT answers, it POSTs the data point as JSON. A data point with no
 * binaries is posted at once. Every request carries the task API key header and only prints
 * errors.
 */
package ai.xpl.android.client;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

public class DataApiClient {

    // The data API's base address: an app sets it to its server's.
    public static String baseUrl = "http://localhost:8080/";
    public static final String API_KEY_HEADER = "X-Api-Key";

    private static final Gson gson = new Gson();

    public static void postDataPoint(RequestQueue requestQueue, DataPoint dataPoint, String taskApiKey) {
        // A one-element array lets the nested callbacks count down a shared value. With two files,
        // the JSON is posted after the second PUT answers, whichever finishes first.
        int[] filesLeft = {dataPoint.binaries.size()};
        if (filesLeft[0] == 0) {
            postJson(requestQueue, dataPoint, taskApiKey);
        }
        for (Map.Entry<String, byte[]> file : dataPoint.binaries.entrySet()) {
            // The file name is URL-encoded because it becomes a query parameter.
            String url = baseUrl + "resources_for_upload?filename=" + Uri.encode(file.getKey());
            requestQueue.add(call(Request.Method.GET, url, null, null, taskApiKey, response -> {
                // The GET response is read as UTF-8 JSON, and its url and urlForUpload drive the
                // upload.
                ResourceForUpload resource = gson.fromJson(
                        new String(response, StandardCharsets.UTF_8), ResourceForUpload.class);
                requestQueue.add(call(Request.Method.PUT, resource.urlForUpload, file.getValue(),
                        "application/octet-stream", taskApiKey, uploaded -> {
                            // fileUris must already be a mutable list, and URIs are added in order
                            // of PUT completion, not map order.
                            dataPoint.fileUris.add(resource.url);
                            if (--filesLeft[0] == 0) {
                                postJson(requestQueue, dataPoint, taskApiKey);
                            }
                        }));
            }));
        }
    }

    private static void postJson(RequestQueue requestQueue, DataPoint dataPoint, String taskApiKey) {
        byte[] json = gson.toJson(dataPoint).getBytes(StandardCharsets.UTF_8);
        requestQueue.add(call(Request.Method.POST, baseUrl + "data_points", json,
                "application/json; charset=utf-8", taskApiKey, response -> { }));
    }

    private static Request<byte[]> call(int method, String url, byte[] body, String contentType,
                                        String taskApiKey, Response.Listener<byte[]> listener) {
        // Each call subclasses the request to give it this call's key header, body and content
        // type. GETs pass a null body and type.
        return new InputStreamVolleyRequest(method, url, listener, error -> error.printStackTrace(), null) {
            @Override
            public Map<String, String> getHeaders() {
                // Replaces the base headers, so the API key is the only header this request adds.
                return Collections.singletonMap(API_KEY_HEADER, taskApiKey);
            }

            @Override
            public byte[] getBody() {
                return body;
            }

            @Override
            public String getBodyContentType() {
                return contentType;
            }
        };
    }
}
