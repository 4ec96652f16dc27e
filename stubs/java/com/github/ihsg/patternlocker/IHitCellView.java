// Replacement for the PatternLocker library (not served): draws a cell that the finger has hit.
package com.github.ihsg.patternlocker;

import android.graphics.Canvas;

public interface IHitCellView {
    void draw(Canvas canvas, CellBean cell, boolean isError);
}
