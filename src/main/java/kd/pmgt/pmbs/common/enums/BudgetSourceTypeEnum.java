/*
 * Budget source types TOTAL, OUT and IN; each carries its own name as its value string.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 预算来源类型
 */
public enum BudgetSourceTypeEnum {
    TOTAL("TOTAL"),
    OUT("OUT"),
    IN("IN");

    private final String value;

    BudgetSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
