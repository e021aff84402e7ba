/*
 * Model id, version and downloadable components keyed by name, used by Task.
 */
package ai.xpl.android.client;

import java.util.HashMap;

public class Model {
    public String modelId;
    public int version;
    public HashMap<String, String> output;
    public HashMap<String, ModelComponent> components;
}
