// Stand-in for MPAndroidChart v2 (2.2.x API): com.github.mikephil.charting.components.ComponentBase, the base of axes and legend
// This is a stand-in, not the MPAndroidChart library.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {

    private boolean enabled = true;
    private int textColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }
}
