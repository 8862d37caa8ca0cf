// Stand-in for JBuilder's com.borland.jbcl.layout.XYLayout, which cannot be had: only what
// com.zenvotro.sonicmq.SonicMQTest calls. Written from its callers.
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.Hashtable;

/**
 * Places each component at the x/y of its XYConstraints. The width and height set here are the
 * preferred size of the container that pack() uses.
 */
public class XYLayout implements LayoutManager2 {
    private int width;
    private int height;
    private Hashtable constraints = new Hashtable();

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void addLayoutComponent(Component comp, Object constraint) {
        if (constraint instanceof XYConstraints) {
            constraints.put(comp, constraint);
        }
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
        constraints.remove(comp);
    }

    public Dimension preferredLayoutSize(Container parent) {
        Insets in = parent.getInsets();
        return new Dimension(width + in.left + in.right, height + in.top + in.bottom);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    public Dimension maximumLayoutSize(Container parent) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public float getLayoutAlignmentX(Container parent) {
        return 0.5f;
    }

    public float getLayoutAlignmentY(Container parent) {
        return 0.5f;
    }

    public void invalidateLayout(Container parent) {
    }

    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        Component[] comps = parent.getComponents();
        for (int i = 0; i < comps.length; i++) {
            XYConstraints c = (XYConstraints) constraints.get(comps[i]);
            if (c == null) {
                continue;
            }
            Dimension pref = comps[i].getPreferredSize();
            int w = c.width > 0 ? c.width : pref.width;
            int h = c.height > 0 ? c.height : pref.height;
            comps[i].setBounds(in.left + c.x, in.top + c.y, w, h);
        }
    }
}
