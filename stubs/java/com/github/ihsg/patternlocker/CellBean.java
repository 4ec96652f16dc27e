// Replacement for the PatternLocker library (not served): one cell of the 3x3 pattern grid.
package com.github.ihsg.patternlocker;

public class CellBean {
    private final int id;
    private final float x;
    private final float y;
    private final float radius;
    boolean hit;

    public CellBean(int id, float x, float y, float radius) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.radius = radius;
    }

    public int getId() { return id; }
    public float getX() { return x; }
    public float getY() { return y; }
    public float getRadius() { return radius; }
    public boolean isHit() { return hit; }

    boolean contains(float px, float py) {
        float dx = px - x, dy = py - y;
        return dx * dx + dy * dy <= radius * radius;
    }
}
