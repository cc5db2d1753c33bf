/*
 * Holds eleven string values, from GpuID through Time, and turns them into a small XML document
 * rooted at ClockInfo. There are no setters, so the values stay as the constructor set them, and
 * toString is the only way they leave the object.
 */
package com.zenvitec.xt.Bean;

public class ClockInfo {
    private String GpuID;
    private String GClk;
    private String MClk;
    private String bChangeVolt;
    private String GVolt;
    private String PVolt;
    private String MVolt;
    private String PowerTar;
    private String TempTar;
    private String PTlink;
    private String Time;

    /**
     * Two byte code constants; nothing in this class reads them.
     */
    public static final byte Reset = 104;
    public static final byte Send = 100;


    @Override
    public String toString() {

        // Each field goes in unchanged between its own tags, in declaration order; a null field is
        // written as the text null.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><ClockInfo>" +
                "<GpuID>" + GpuID + "</GpuID>" +
                "<GClk>" + GClk + "</GClk>" +
                "<MClk>" + MClk + "</MClk>" +
                "<bChangeVolt>" + bChangeVolt + "</bChangeVolt>" +
                "<GVolt>" + GVolt + "</GVolt>" +
                "<PVolt>" + PVolt + "</PVolt>" +
                "<MVolt>" + MVolt + "</MVolt>" +
                "<PowerTar>" + PowerTar + "</PowerTar>" +
                "<TempTar>" + TempTar + "</TempTar>" +
                "<PTlink>" + PTlink + "</PTlink>" +
                "<Time>" + Time + "</Time></ClockInfo>";
    }

    public ClockInfo(String gpuID, String gClk, String mClk, String bChangeVolt, String GVolt, String PVolt, String MVolt, String powerTar, String tempTar, String PTlink, String time) {
        GpuID = gpuID;
        GClk = gClk;
        MClk = mClk;
        this.bChangeVolt = bChangeVolt;
        this.GVolt = GVolt;
        this.PVolt = PVolt;
        this.MVolt = MVolt;
        PowerTar = powerTar;
        TempTar = tempTar;
        this.PTlink = PTlink;
        Time = time;
    }
}
