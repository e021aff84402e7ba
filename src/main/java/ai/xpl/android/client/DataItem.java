/*
 * One labelled item of an uploaded data point; Task fills location under center_x, center_y,
 * half_width and half_height keys.
 */
package ai.xpl.android.client;

import java.util.Map;

public class DataItem {
    public String conceptId;
    public String instanceId;
    public String predictorType;
    public String predictorId;
    public String inputSet;
    public float logInformativeness;
    public float logitConfidence;
    public Map<String, Float> location;
    public String text;
    public float value;
}
