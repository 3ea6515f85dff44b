package com.quarevik.businessontapp.model;

/**
 * One answer of a poll or survey as RobinGraph draws it: its label, how many chose it, and its
 * numeric value for the average of a range question.
 */
public class GraphData {
    private String label;
    private int count;
    private float numValue;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public float getNumValue() {
        return numValue;
    }

    public void setNumValue(float numValue) {
        this.numValue = numValue;
    }
}
