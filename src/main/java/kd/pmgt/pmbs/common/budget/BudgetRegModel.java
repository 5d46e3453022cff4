/*
 * One registered budget field of a bill: whether it holds the project or the budget, and the
 * dotted path to it on the bill. Both values are fixed when it is built.
 */
package kd.pmgt.pmbs.common.budget;

import kd.pmgt.pmbs.common.enums.BudgetRegFieldTypeEnum;

/**
 * 预算注册字段：字段类型及其在单据上的路径
 */
public class BudgetRegModel {
    private final BudgetRegFieldTypeEnum fieldType;
    private final String fieldRegKey;

    public BudgetRegModel(BudgetRegFieldTypeEnum fieldType, String fieldRegKey) {
        this.fieldType = fieldType;
        this.fieldRegKey = fieldRegKey;
    }

    public BudgetRegFieldTypeEnum getFieldType() {
        return fieldType;
    }

    /**
     * The field's path on the bill: "project", "entry.project" or "entry.subentry.project".
     */
    public String getFieldRegKey() {
        return fieldRegKey;
    }
}
