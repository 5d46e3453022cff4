/*
 * The two kinds of registered bill field; each carries its own name as its number string.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 预算注册字段类型
 */
public enum BudgetRegFieldTypeEnum {
    PROJECT("PROJECT"),
    BUDGET("BUDGET");

    private final String number;

    BudgetRegFieldTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
