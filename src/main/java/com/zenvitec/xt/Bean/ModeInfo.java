/*
 * Pairs a fixed integer id with a changeable onclick_id and meesage text; id has no setter, so it
 * keeps the value given to the constructor.
 */
package com.zenvitec.xt.Bean;

public class ModeInfo {

    private int id;
    private int onclick_id;
    private String meesage;

    public int getId() {
        return id;
    }

    public int getOnclick_id() {
        return onclick_id;
    }

    public void setOnclick_id(int onclick_id) {
        this.onclick_id = onclick_id;
    }

    public String getMeesage() {
        return meesage;
    }

    public ModeInfo(int id, int onclick_id, String meesage) {
        this.id = id;
        this.onclick_id = onclick_id;
        this.meesage = meesage;
    }

    public void setMeesage(String meesage) {
        this.meesage = meesage;
    }
}
