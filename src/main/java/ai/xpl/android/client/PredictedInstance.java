/*
 * One head-module prediction: concept, text and box, plus an optional timing comment.
 */
package ai.xpl.android.client;

public class PredictedInstance {
    public String instanceId;
    public String conceptId;
    public String conceptDisplayName;
    public float value;
    public Location location;
    public String text;
    public String comment;
}
