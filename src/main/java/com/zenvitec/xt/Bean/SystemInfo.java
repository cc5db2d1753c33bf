package com.zenvitec.xt.Bean;

/**
 * One reading of the system page: its name, value, unit and caption.
 */
public class SystemInfo {
    private String name;
    private String value;
    private String unit;
    private String message;

    public SystemInfo(String name, String value, String unit, String message) {
        this.name = name;
        this.value = value;
        this.unit = unit;
        this.message = message;
    }

    public String getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }

    public String getMessage() {
        return message;
    }
}
