/*
 * Runs a task's on-device PyTorch Lite head module on an image or on text and turns its output
 * list into PredictedInstance objects, naming each concept from the task's concept list. Component
 * files are fetched asynchronously by downloadModelComponent into the app-private xplai directory.
 * loadComponents then loads them into the shared modules map that both execute methods read, so
 * loading must finish before execute is called. Each image call also builds a DataPoint holding
 * the original image as PNG and posts it through DataApiClient with the task API key.
 */
package ai.xpl.android.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.pytorch.Device;
import org.pytorch.IValue;
import org.pytorch.LiteModuleLoader;
import org.pytorch.Module;
import org.pytorch.Tensor;
import org.pytorch.torchvision.TensorImageUtils;

public class Task {

    /**
     * A mean of zero and a standard deviation of one make the tensor normalization a no-op, so
     * channel values stay at pixel/255, in the range 0 to 1.
     */
    static float[] NO_MEAN_RGB = new float[] {0.0f, 0.0f, 0.0f};
    static float[] NO_STD_RGB = new float[] {1.0f, 1.0f, 1.0f};

    public TaskData data;

    /**
     * Concepts indexed by conceptId so readPredictedInstances can look up display names; a
     * repeated id keeps the last entry.
     */
    private Map<String, Concept> concepts;
    private RequestQueue requestQueue;
    private Context context;
    private String deviceFingerprint;
    /**
     * Loaded modules keyed by component name; execute looks up the head under data.name +
     * "_head.ptl", so one component must carry exactly that name.
     */
    public Map<String, Module> modules;

    /**
     * data.concepts must be non-null or the loop throws NullPointerException; the device
     * fingerprint is read once here from the Wi-Fi connection info and reused for every uploaded
     * sample.
     */
    public Task(TaskData data, Context context, RequestQueue requestQueue) {
        this.concepts = new HashMap<String, Concept>();
        this.modules = new HashMap<String, Module>();
        this.data = data;

        for (Concept c : this.data.concepts) {
            concepts.put(c.conceptId, c);
        }

        this.context = context;
        this.requestQueue = requestQueue;
        deviceFingerprint = getMacAddress();
    }

    /**
     * Scales the image, runs the head, reads the predictions and posts a sample, then attaches the
     * forward and sampling timings as the first prediction's comment; with no predictions the
     * timings are dropped.
     */
    public List<PredictedInstance> execute(Bitmap imageBitmap) {
        List<PredictedInstance> output = new ArrayList<PredictedInstance>();
        StringBuilder performance_metrics = new StringBuilder();
        long start = System.currentTimeMillis();

        // preparing input tensor
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(imageBitmap, 320, 512, true);
        // createScaledBitmap takes width then height, so the bitmap becomes 320 wide by 512 tall
        // whatever the input's aspect ratio, and this yields a 1x3x512x320 float tensor.
        final Tensor inputTensor = TensorImageUtils.bitmapToFloat32Tensor(resizedBitmap,
                NO_MEAN_RGB, NO_STD_RGB);
        // The head takes a string-keyed dict; image input goes under "image", while the text
        // overload uses "text".
        Map<String, IValue> inputs = new HashMap<String, IValue>();
        inputs.put("image", IValue.from(inputTensor));
        IValue input = IValue.dictStringKeyFrom(inputs);

        // Timing restarts here, so the first figure covers the head lookup, the forward pass and
        // reading results, but not resizing.
        start = System.currentTimeMillis();
        // If no module is stored under this key, head is null and forward throws
        // NullPointerException.
        Module head = modules.get(getHeadComponentName());

        IValue prediction = head.forward(input);
        readPredictedInstances(prediction, output);

        performance_metrics.append(
                "3. head.forward " + (System.currentTimeMillis() - start) + "ms\n");

        start = System.currentTimeMillis();
        // shouldSample returns true for every tensor, so each call uploads the original, unscaled
        // image.
        if (shouldSample(inputTensor)) {
            sendSampleDataPoint(imageBitmap, null, null, null);
        }
        performance_metrics.append(
                "4.Taking sample " + (System.currentTimeMillis() - start) + "ms\n");

        // Send comments
        if(output.size() > 0){
            // Only the first instance carries the timing text, for example "3. head.forward 42ms"
            // followed by "4.Taking sample 7ms" on its own line.
            output.get(0).comment = performance_metrics.toString();
        }
        return output;
    }

    /**
     * Text counterpart of the image path: passes commentText under "text" to the same head module,
     * with no timing and no sample upload.
     */
    public List<PredictedInstance> execute(String commentText) {
        List<PredictedInstance> output = new ArrayList<PredictedInstance>();
        Map<String, IValue> inputs = new HashMap<String, IValue>();
        inputs.put("text", IValue.from(commentText));
        Module head = modules.get(getHeadComponentName());
        readPredictedInstances(head.forward(IValue.dictStringKeyFrom(inputs)), output);
        return output;
    }

    /**
     * Expects the head output to be a list of string-keyed dicts holding concept_id, text,
     * center_x, center_y, half_width and half_height. A missing key, or a concept_id absent from
     * concepts, throws NullPointerException. value and instanceId are never set, so value stays 0.
     */
    private void readPredictedInstances(IValue prediction, List<PredictedInstance> output) {
        IValue[] predictedInstances = prediction.toList();
        for(IValue p : predictedInstances) {
            Map<String, IValue> m = p.toDictStringKey();
            PredictedInstance pi = new PredictedInstance();
            pi.conceptId = m.get("concept_id").toStr();
            pi.text = m.get("text").toStr();
            pi.conceptDisplayName = concepts.get(pi.conceptId).displayName;
            pi.location = new Location();
            pi.location.centerX = m.get("center_x").toDouble();
            pi.location.centerY = m.get("center_y").toDouble();
            pi.location.halfWidth = m.get("half_width").toDouble();
            pi.location.halfHeight = m.get("half_height").toDouble();
            output.add(pi);
        }
    }

    private Boolean shouldSample(Tensor infTensor) {
        return true;
    }

    /**
     * Builds one DataPoint with a single DataItem holding fixed concept, confidence, value and
     * text and a box centred at 0.5 with half sizes 0.5. It is tagged with the model id and device
     * fingerprint and carries the image under input.png both as a Bitmap and as PNG bytes.
     */
    private void sendSampleDataPoint(Bitmap imageSample, Tensor locInfTensor, Tensor locTensor, Tensor confInfTensor){
        DataPoint dataPoint = new DataPoint();
        // A random UUID with its dashes stripped gives a 32-character hex id.
        dataPoint.dataPointId = UUID.randomUUID().toString().replace("-", "");
        dataPoint.taskId = this.data.taskId;
        dataPoint.dataItems = new ArrayList<DataItem>();
        dataPoint.collectedByDeviceFingerprintId = deviceFingerprint;

        //fill with data items
        dataPoint.fileUris = new ArrayList<String>();

        DataItem dataItem = new DataItem();
        dataItem.conceptId = "test_mobile_concept";
        dataItem.instanceId = UUID.randomUUID().toString().replace("-", "");
        dataItem.predictorType = "model";
        dataItem.predictorId = this.data.model.modelId;
        dataItem.inputSet = "train";
        dataItem.logInformativeness = 0.5f;
        dataItem.logitConfidence = 0.5f;
        dataItem.location = new HashMap<String, Float>();
        dataItem.text = "Test text";
        dataItem.value = 0.12345f;
        dataItem.location.put("center_x", 0.5f);
        dataItem.location.put("center_y", 0.5f);
        dataItem.location.put("half_width", 0.5f);
        dataItem.location.put("half_height", 0.5f);

        dataPoint.dataItems.add(dataItem);
        dataPoint.bitmaps = new HashMap<String, Bitmap>();
        dataPoint.bitmaps.put("input.png", imageSample);
        dataPoint.binaries = new HashMap<String, byte[]>();
        dataPoint.binaries.put("input.png", makePng(imageSample));

        // The upload goes to DataApiClient with the task API key; nothing here checks the outcome.
        DataApiClient.postDataPoint(requestQueue, dataPoint, this.data.taskApiKey);
    }


    /**
     * Reads the MAC address reported for the current Wi-Fi connection, which serves as the device
     * fingerprint.
     */
    private String getMacAddress()    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wifiManager.getConnectionInfo();
        return wInfo.getMacAddress();
    }

    private byte[] makePng(Bitmap bitmap){
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 does not change the bytes; the full-size
        // image is compressed on the calling thread.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Loads every model component not yet in modules from the xplai directory, on CPU, using the
     * passed context rather than the field. Components already loaded are skipped, so repeated
     * calls only add new ones. The first missing file throws, leaving the components loaded before
     * it in the map.
     */
    public void loadComponents(Context context) throws Exception {
        for(ModelComponent component: this.data.model.components.values()){
            if(modules.get(component.name) == null){
                Module m;
                File dir = context.getDir("xplai", Context.MODE_PRIVATE);
                String fileName = getComponentFileName(component.name);
                if(fileExists(context, fileName)){
                    File file = new File(dir, fileName);
                    m = LiteModuleLoader.load(file.getAbsolutePath(), new HashMap<String, String>(), Device.CPU);
                    modules.put(component.name, m);
                } else {
                    throw new Exception("Component file '" + fileName + "' is not present on device.");
                }
            }
        }
    }

    /**
     * Queues an asynchronous GET for the component's download URL and returns at once. The bytes
     * are written under the component file name in the callback, so callers poll
     * componentFileExists to learn when the file has arrived. An unknown componentName throws
     * NullPointerException before anything is queued.
     */
    public void downloadModelComponent(Context context, RequestQueue requestQueue, String componentName){
        String url = Objects.requireNonNull(this.data.model.components.get(componentName)).urlForDownload;
        InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET, url,
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        try {
                            // A null body writes nothing, so the file stays absent.
                            if (response!=null) {
                                File dir = context.getDir("xplai", Context.MODE_PRIVATE);
                                String fileName = getComponentFileName(componentName);
                                File file = new File(dir, fileName);
                                try (FileOutputStream fos = new FileOutputStream(file)) {
                                    fos.write(response);
                                } catch (Exception e) {
                                    // Deleting a partly written file keeps componentFileExists and
                                    // loadComponents from treating a truncated model as present.
                                    file.delete();
                                    throw e;
                                }
                            }
                        } catch (Exception e) {
                            Log.d("KEY_ERROR", "UNABLE TO DOWNLOAD FILE");
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only printed; no file is created, so the component still
                // reports as absent.
                error.printStackTrace();
            }
        }, null);
        requestQueue.add(request);
    }

    public boolean componentFileExists(Context context, String componentName) {
        String filename = getComponentFileName(componentName);
        return fileExists(context, filename);
    }

    private boolean fileExists(Context context, String fileName) {
        File dir = context.getDir("xplai", Context.MODE_PRIVATE);
        File file = new File(dir, fileName);

        return file.exists();
    }

    /**
     * Looks up the component by its map key, takes its name field and prefixes the task id and
     * model version. Task "t1", version 3 and name "cat_head.ptl" give "t1__v3__cat_head.ptl", so
     * files from another model version are never picked up. An unknown key throws
     * NullPointerException.
     */
    public String getComponentFileName(String componentName) {
        componentName = Objects.requireNonNull(this.data.model.components.get(componentName)).name;
        return this.data.taskId + "__v" + this.data.model.version + "__" + componentName;
    }

    private String getTailComponentName() {
        return this.data.modality + "_rep.ptl";
    }

    /**
     * The key under which execute expects the head module: a task named "cat" uses "cat_head.ptl".
     */
    private String getHeadComponentName() {
        return this.data.name + "_head.ptl";
    }

    private String getModelSingleComponentName() { return this.data.name + ".ptl"; }
}
