// Stand-in for MPAndroidChart v2 (2.2.x API): com.github.mikephil.charting.components.Legend
// This is a stand-in, not the MPAndroidChart library: it is drawn as one row of coloured forms and data-set labels.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    public enum LegendForm {
        SQUARE, CIRCLE, LINE
    }

    private LegendForm form = LegendForm.SQUARE;

    public void setForm(LegendForm form) {
        this.form = form;
    }

    public LegendForm getForm() {
        return form;
    }
}
