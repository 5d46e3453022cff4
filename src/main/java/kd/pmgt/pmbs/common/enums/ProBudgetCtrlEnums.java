/*
 * Project budget control modes; getValue of each of the three constants returns a string equal to
 * its name, such as CTRL_YEARBUDGET.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 项目预算控制方式
 */
public enum ProBudgetCtrlEnums {
    CTRL_OVERALLBUDGET("CTRL_OVERALLBUDGET"),
    CTRL_SUMYEARBUDGET("CTRL_SUMYEARBUDGET"),
    CTRL_YEARBUDGET("CTRL_YEARBUDGET");

    private final String value;

    ProBudgetCtrlEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
