package com.zenvitec.xt.view;

/**
 * One point of the line chart: its label on the x axis and its value.
 */
public class PointDataBean {
    private final String label;
    private final int value;

    public PointDataBean(String label, int value) {
        this.label = label;
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
