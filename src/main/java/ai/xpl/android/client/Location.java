/*
 * A box given by its center and half sizes, from head output.
 */
package ai.xpl.android.client;

public class Location {
    public Double centerX;
    public Double centerY;
    public Double halfWidth;
    public Double halfHeight;
}
