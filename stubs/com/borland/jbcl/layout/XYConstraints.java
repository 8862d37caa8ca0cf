// Stand-in for JBuilder's com.borland.jbcl.layout.XYConstraints, which cannot be had: only what
// com.zenvotro.sonicmq.SonicMQTest calls. Written from its callers.
package com.borland.jbcl.layout;

/**
 * Position and size of one component in an XYLayout; a width or height of -1 (or below 1)
 * means the component's preferred size.
 */
public class XYConstraints {
    int x;
    int y;
    int width;
    int height;

    public XYConstraints(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
