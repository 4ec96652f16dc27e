// Replacement for the PatternLocker library (not served): the colours a PatternLockerView draws with.
package com.github.ihsg.patternlocker;

public class DefaultStyleDecorator {
    private int normalColor = 0xFFC8C8C8;
    private int hitColor = 0xFF3E84DA;
    private int errorColor = 0xFFF44336;

    public int getNormalColor() { return normalColor; }
    public void setNormalColor(int color) { normalColor = color; }
    public int getHitColor() { return hitColor; }
    public void setHitColor(int color) { hitColor = color; }
    public int getErrorColor() { return errorColor; }
    public void setErrorColor(int color) { errorColor = color; }
}
