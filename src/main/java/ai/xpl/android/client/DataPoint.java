/*
 * One uploaded sample with ids, items and file URIs; the transient bitmap and binary maps, keyed
 * by file name such as input.png, stay out of serialization.
 */
package ai.xpl.android.client;

import android.graphics.Bitmap;

import java.util.List;
import java.util.Map;

public class DataPoint {
    public String dataPointId;
    public String taskId;
    public String nextDataPointId;
    public String previousDataPointId;
    public String collectedByDeviceFingerprintId;
    public String localFilename;
    public List<DataItem> dataItems;
    public List<String> fileUris;
    public transient Map<String, Bitmap> bitmaps;
    public transient Map<String, byte[]> binaries;
}
