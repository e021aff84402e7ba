/*
 * Names one model file and the URL Task downloads it from.
 */
package ai.xpl.android.client;

public class ModelComponent {
    public String name;
    public String urlForDownload;
}
