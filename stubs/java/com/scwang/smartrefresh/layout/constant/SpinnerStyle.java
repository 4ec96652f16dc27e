// Replacement of SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served): how a header or footer shows while it is pulled out.
package com.scwang.smartrefresh.layout.constant;

public enum SpinnerStyle {
    /** Slides in with the content; its drawing keeps its full size. */
    Translate,
    /** Its drawing is fitted to, and grows with, the part pulled out so far. */
    Scale
}
