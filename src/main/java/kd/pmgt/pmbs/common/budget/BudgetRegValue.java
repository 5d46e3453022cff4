/*
 * The project, the budget and the budget source type read together from one place on a bill. All
 * three are set once in the constructor and only read afterwards. Any of them may be null, as
 * nothing checks them.
 */
package kd.pmgt.pmbs.common.budget;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;

/**
 * 预算注册取值：单据同一行上的项目与预算
 */
public class BudgetRegValue {
    private final DynamicObject projectValue;
    private final DynamicObject budgetValue;
    private final BudgetSourceTypeEnum budgetTypeValue;

    public BudgetRegValue(DynamicObject projectValue, DynamicObject budgetValue, BudgetSourceTypeEnum budgetTypeValue) {
        this.projectValue = projectValue;
        this.budgetValue = budgetValue;
        this.budgetTypeValue = budgetTypeValue;
    }

    public DynamicObject getProjectValue() {
        return projectValue;
    }

    public DynamicObject getBudgetValue() {
        return budgetValue;
    }

    public BudgetSourceTypeEnum getBudgetTypeValue() {
        return budgetTypeValue;
    }
}
