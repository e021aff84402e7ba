/*
 * Pairs a concept id with the display name Task attaches to predictions.
 */
package ai.xpl.android.client;

public class Concept {
    public String conceptId;
    public String displayName;
}
