/*
 * Holds seven string values, from GpuID through Time, which setters can change after construction,
 * and renders them as a small XML document rooted at FanInfo. toString reads the current values on
 * each call, so a setter only affects output produced after it runs.
 */
package com.zenvitec.xt.Bean;

public class FanInfo {
    private String GpuID;
    private String TFan1;
    private String TFan2;
    private String FanSpeed;
    private String bTrFans;
    private String BFanAuto;
    private String Time;
    /**
     * Byte code constants that this class itself never reads.
     */
    public static final byte Reset = 103;
    public static final byte Send = 99;

    public void setGpuID(String gpuID) {
        GpuID = gpuID;
    }

    public void setTFan1(String TFan1) {
        this.TFan1 = TFan1;
    }

    public void setTFan2(String TFan2) {
        this.TFan2 = TFan2;
    }

    public void setFanSpeed(String fanSpeed) {
        FanSpeed = fanSpeed;
    }

    public void setbTrFans(String bTrFans) {
        this.bTrFans = bTrFans;
    }

    public void setBFanAuto(String BFanAuto) {
        this.BFanAuto = BFanAuto;
    }

    public void setTime(String time) {
        Time = time;
    }

    public FanInfo(String gpuID, String TFan1, String TFan2, String fanSpeed, String bTrFans, String BFanAuto, String time) {
        GpuID = gpuID;
        this.TFan1 = TFan1;
        this.TFan2 = TFan2;
        FanSpeed = fanSpeed;
        this.bTrFans = bTrFans;
        this.BFanAuto = BFanAuto;
        Time = time;
    }

    @Override
    public String toString() {
        // Fields go in unchanged and in declaration order, and a null field appears as the text
        // null inside its tags.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><FanInfo>" +
                "<GpuID>" + GpuID + "</GpuID>" +
                "<TFan1>" + TFan1 + "</TFan1>" +
                "<TFan2>" + TFan2 + "</TFan2>" +
                "<FanSpeed>" + FanSpeed + "</FanSpeed>" +
                "<bTrFans>" + bTrFans + "</bTrFans>" +
                "<BFanAuto>" + BFanAuto + "</BFanAuto>" +
                "<Time>" + Time + "</Time>" +
                "</FanInfo>";
    }
}
