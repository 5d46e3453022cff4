/*
 * Income and expense direction; getValue returns a string equal to each constant's name, IN or
 * OUT.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 收支方向
 */
public enum PayDirectionEnum {
    IN("IN"),
    OUT("OUT");

    private final String value;

    PayDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
