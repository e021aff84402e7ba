/*
 * Holds a URL for uploading a resource and a resource URL.
 */
package ai.xpl.android.client;

public class ResourceForUpload {
    public String urlForUpload;
    public String url;
}
