/*
 * Public subclass of SuccessionMapBase whose map methods each pass straight to the superclass.
 */
package com.lansadex.util;

import java.util.Map;

public class SuccessionMap extends SuccessionMapBase {
    public SuccessionMap() { super(); }
    public void addMap(Map ancestor) { super.addMap(ancestor); }
    public void addMap(int anchor, Map ancestor) { super.addMap(anchor, ancestor); }
    public Map removeMap(int anchor) { return super.removeMap(anchor); }
    public void clearMaps() { super.clearMaps(); }
}
