/*
 * Holds eight string values for one GPU, including LedIndex, ModeIndex and ColorR, ColorG and
 * ColorB, and renders them as a small XML document rooted at LedInfo. Setters may change any field
 * after construction, and toString reads the current values each time it is called.
 */
package com.zenvitec.xt.Bean;

public class LedInfo {
    private String GpuID;
    private String LedIndex;
    private String ModeIndex;
    private String ColorR;
    private String ColorG;
    private String ColorB;
    private String bLink;
    private String Time;

    /**
     * Byte code constants that this class itself never reads.
     */
    public static final byte Reset = 102;
    public static final byte Send = 98;

    public void setGpuID(String gpuID) {
        GpuID = gpuID;
    }

    public void setLedIndex(String ledIndex) {
        LedIndex = ledIndex;
    }

    public void setModeIndex(String modeIndex) {
        ModeIndex = modeIndex;
    }

    public void setColorR(String colorR) {
        ColorR = colorR;
    }

    public void setColorG(String colorG) {
        ColorG = colorG;
    }

    public void setColorB(String colorB) {
        ColorB = colorB;
    }

    public void setbLink(String bLink) {
        this.bLink = bLink;
    }

    public void setTime(String time) {
        Time = time;
    }

    public LedInfo(String gpuID, String ledIndex, String modeIndex, String colorR, String colorG, String colorB, String bLink, String time) {
        GpuID = gpuID;
        LedIndex = ledIndex;
        ModeIndex = modeIndex;
        ColorR = colorR;
        ColorG = colorG;
        ColorB = colorB;
        this.bLink = bLink;
        Time = time;
    }

    @Override
    public String toString() {
        // Values go in unchanged and in declaration order; a null prints as the text null, and the
        // color values are not checked against any range.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><LedInfo>" +
                "<GpuID>" + GpuID + "</GpuID>" +
                "<LedIndex>" + LedIndex + "</LedIndex>" +
                "<ModeIndex>" + ModeIndex + "</ModeIndex>" +
                "<ColorR>" + ColorR + "</ColorR>" +
                "<ColorG>" + ColorG + "</ColorG>" +
                "<ColorB>" + ColorB + "</ColorB>" +
                "<bLink>" + bLink + "</bLink>" +
                "<Time>" + Time + "</Time>" +
                "</LedInfo>";
    }
}
