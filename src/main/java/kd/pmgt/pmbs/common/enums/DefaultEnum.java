/*
 * Yes/no flag whose getValue gives the string "1" for YES and "0" for NO.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 是否
 */
public enum DefaultEnum {
    YES("1"),
    NO("0");

    private final String value;

    DefaultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
