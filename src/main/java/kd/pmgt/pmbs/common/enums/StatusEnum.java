/*
 * Bill status codes with a single constant, CHECKED, whose getValue returns "C".
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 单据状态
 */
public enum StatusEnum {
    CHECKED("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
