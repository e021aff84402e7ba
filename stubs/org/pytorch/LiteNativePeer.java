package org.pytorch;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for PyTorch Mobile's native interpreter (no build for the JVM), not an interpreter: in tests it
 * replaces the AAR's class. A component file is lines "<concept_id> <text>"; on an image, each line gets the
 * box around the bright pixels (channels summing over 1.5), as fractions; with none, the list is empty.
 * On a text, each line whose text stands in it, placed along it.
 */
class LiteNativePeer implements INativePeer {

    private final List<String[]> concepts = new ArrayList<>();

    /**
     * extraFiles and device are ignored, and the path is read as text lines. In PyTorch both are
     * passed to the native module load.
     */
    LiteNativePeer(String path, Map<String, String> extraFiles, Device device) {
        try {
            for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
                concepts.add(line.split(" ", 2));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Frees nothing here; in PyTorch this releases the native module.
     */
    @Override
    public void resetNative() {
    }

    @Override
    public IValue forward(IValue... inputs) {
        Map<String, IValue> input = inputs[0].toDictStringKey();
        List<IValue> found = new ArrayList<>();
        if (input.containsKey("text")) {
            String text = input.get("text").toStr();
            for (String[] concept : concepts) {
                double at = text.indexOf(concept[1]), half = concept[1].length() / 2.0;
                if (at >= 0) {
                    found.add(instance(concept, (at + half) / text.length(), half / text.length(), 0.5, 0.5));
                }
            }
            return IValue.listFrom(found.toArray(new IValue[0]));
        }
        Tensor image = input.get("image").toTensor();
        int height = (int) image.shape()[2];
        int width = (int) image.shape()[3];
        int plane = height * width;
        float[] data = image.getDataAsFloatArray();
        int minX = width, minY = height, maxX = -1, maxY = -1;
        for (int i = 0; i < plane; i++) {
            if (data[i] + data[plane + i] + data[2 * plane + i] > 1.5f) {
                minX = Math.min(minX, i % width);
                maxX = Math.max(maxX, i % width);
                minY = Math.min(minY, i / width);
                maxY = Math.max(maxY, i / width);
            }
        }
        if (maxX >= 0) {
            for (String[] concept : concepts) {
                found.add(instance(concept, (minX + maxX + 1) / 2.0 / width, (maxX - minX + 1) / 2.0 / width,
                        (minY + maxY + 1) / 2.0 / height, (maxY - minY + 1) / 2.0 / height));
            }
        }
        return IValue.listFrom(found.toArray(new IValue[0]));
    }

    private static IValue instance(String[] concept, double centerX, double halfWidth,
                                   double centerY, double halfHeight) {
        Map<String, IValue> m = new HashMap<>();
        m.put("concept_id", IValue.from(concept[0]));
        m.put("text", IValue.from(concept[1]));
        m.put("center_x", IValue.from(centerX));
        m.put("center_y", IValue.from(centerY));
        m.put("half_width", IValue.from(halfWidth));
        m.put("half_height", IValue.from(halfHeight));
        return IValue.dictStringKeyFrom(m);
    }

    /**
     * Always throws here, where PyTorch runs the named method of the loaded module.
     */
    @Override
    public IValue runMethod(String methodName, IValue... inputs) {
        throw new UnsupportedOperationException(methodName);
    }
}
