/*
 * Robolectric tests of Task and DataApiClient against a local HTTP server (DataApiStandIn). Before
 * each test, the server's base URL replaces the static DataApiClient.baseUrl. setUp builds a task
 * from JSON with concepts cat and dog and one model component served at files/head. The tests
 * write or download that component, load it, run execute on an image or a text, and check the
 * predictions and the data point posted with key1. Volley delivers replies through the main
 * looper, so await idles it while polling.
 */
package ai.xpl.android.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.*;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {

    static final String HEAD = "detector_head.ptl";
    /**
     * Each line is a concept id, a space and its text, as the model peer reads it.
     */
    static final byte[] HEAD_FILE = "cat a cat\ndog a dog\n".getBytes();

    Context context = RuntimeEnvironment.getApplication();
    DataApiStandIn api;
    RequestQueue queue;
    Task task;

    @Before
    public void setUp() throws Exception {
        api = new DataApiStandIn();
        // baseUrl is static, so it must be set before any request is built. The server listens on
        // a free port chosen at start.
        DataApiClient.baseUrl = api.baseUrl;
        queue = Volley.newRequestQueue(context);
        // Gson parses this lenient JSON with unquoted keys and values.
        TaskData data = new Gson().fromJson("{taskId: t1, name: detector, taskApiKey: key1, concepts: ["
                + "{conceptId: cat, displayName: CAT}, {conceptId: dog, displayName: DOG}], model: {modelId: m1,"
                + "version: 3, components: {'" + HEAD + "': {name: '" + HEAD + "', urlForDownload: '"
                + api.baseUrl + "files/head'}}}}", TaskData.class);
        // Stored under the path the server looks up for a GET of baseUrl + "files/head".
        api.files.put("/files/head", HEAD_FILE);
        task = new Task(data, context, queue);
    }

    @After
    public void tearDown() {
        queue.stop();
        api.stop();
    }

    void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart, about 10 seconds. Each pass idles the main looper
        // so pending Volley responses are delivered.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits for the one data point posted, checks its key and gives its JSON. */
    JsonObject postedWithKey1() throws InterruptedException {
        await(() -> api.dataPoints.size() == 1);
        assertEquals("key1", api.apiKeys.get(0));
        return JsonParser.parseString(api.dataPoints.get(0)).getAsJsonObject();
    }

    byte[] onlyFile(JsonObject posted) {
        assertEquals(1, posted.getAsJsonArray("fileUris").size());
        String url = posted.getAsJsonArray("fileUris").get(0).getAsString();
        return api.files.get(url.substring(api.baseUrl.length() - 1));
    }

    File headFile() {
        return new File(context.getDir("xplai", Context.MODE_PRIVATE), task.getComponentFileName(HEAD));
    }

    void loadHead() throws Exception {
        Files.write(headFile().toPath(), HEAD_FILE);
        task.loadComponents(context);
    }

    @Test
    public void componentFileNameAndExists() throws Exception {
        // The name joins task id t1 and model version 3 before the component name.
        assertEquals("t1__v3__" + HEAD, task.getComponentFileName(HEAD));
        assertFalse(task.componentFileExists(context, HEAD));
        Files.write(headFile().toPath(), HEAD_FILE);
        assertTrue(task.componentFileExists(context, HEAD));
    }

    @Test
    public void downloadWritesTheComponentFile() throws Exception {
        task.downloadModelComponent(context, queue, HEAD);
        await(() -> task.componentFileExists(context, HEAD));
        assertArrayEquals(HEAD_FILE, Files.readAllBytes(headFile().toPath()));
    }

    @Test
    public void loadComponentsNamesAMissingFileThenLoads() throws Exception {
        // Loading before the file is written must throw, naming the missing file in quotes.
        try {
            task.loadComponents(context);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("'t1__v3__" + HEAD + "'"));
        }
        loadHead();
        assertTrue(task.modules.containsKey(HEAD));
    }

    @Test
    public void executeOnImageFindsConceptsAndPlace() throws Exception {
        loadHead();
        // The white rectangle covers x 50 to 75 and y 25 to 75 of 100. That gives a center of
        // 0.625 and 0.5 and half sizes of about 0.125 and 0.25 as fractions.
        Bitmap image = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        new Canvas(image).drawRect(50, 25, 75, 75, white);

        List<PredictedInstance> found = task.execute(image);

        // One bright box yields one instance per component line, so both concepts come back.
        assertEquals(2, found.size());
        assertEquals("CAT", found.get(0).conceptDisplayName);
        assertEquals("DOG", found.get(1).conceptDisplayName);
        Location place = found.get(1).location;
        assertEquals(0.625, place.centerX, 0.01);
        assertEquals(0.5, place.centerY, 0.01);
        assertEquals(0.13, place.halfWidth, 0.01);
        assertEquals(0.26, place.halfHeight, 0.01);
        assertTrue(found.get(0).comment.contains("head.forward"));

        JsonObject posted = postedWithKey1();
        assertEquals("02:00:00:00:00:00", posted.get("collectedByDeviceFingerprintId").getAsString());
        // The uploaded file starts with the PNG signature, so the image is sent as PNG.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(onlyFile(posted), 4));
    }

    @Test
    public void executeOnTextFindsTheConceptItNames() throws Exception {
        loadHead();

        // Only "a dog" appears in the text; "a cat" does not.
        List<PredictedInstance> found = task.execute("I saw a dog today");

        assertEquals(1, found.size());
        assertEquals("DOG", found.get(0).conceptDisplayName);
    }

    @Test
    public void postDataPointUploadsFilesThenPostsWithKey() throws Exception {
        DataPoint dataPoint = new DataPoint();
        dataPoint.dataPointId = "p1";
        // postDataPoint appends uploaded URIs here, so the list must be mutable.
        dataPoint.fileUris = new ArrayList<>();
        dataPoint.bitmaps = Map.of("input.png", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        // One binary means one GET, one PUT and then the POST.
        dataPoint.binaries = Map.of("input.png", new byte[]{1, 2, 3});

        DataApiClient.postDataPoint(queue, dataPoint, "key1");

        JsonObject posted = postedWithKey1();
        assertEquals("p1", posted.get("dataPointId").getAsString());
        assertArrayEquals(new byte[]{1, 2, 3}, onlyFile(posted));
        // The posted JSON carries fileUris, not the bitmaps or raw bytes.
        assertFalse(posted.has("bitmaps") || posted.has("binaries"));
    }
}
