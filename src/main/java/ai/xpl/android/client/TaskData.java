/*
 * Holds task metadata, the model and the concept list; the constructor defaults modality to
 * "image" until something overrides it.
 */
package ai.xpl.android.client;

import java.util.ArrayList;

public class TaskData {
    public String taskId;
    public String modelId;
    public String modelVersion;
    public String modality;
    public String name;
    public String taskApiKey;
    public Model model;
    public ArrayList<Concept> concepts;

    public TaskData(){
        // Default is "image"
        modality = "image";
    }
}
