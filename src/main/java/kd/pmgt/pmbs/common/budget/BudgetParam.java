/*
 * Pairs a bill's registered budget fields with the project and budget values read from it. Both
 * lists are stored as given, with no copy or null check.
 */
package kd.pmgt.pmbs.common.budget;

import java.util.List;

/**
 * 预算参数：单据的预算注册字段及其取值
 */
public class BudgetParam {
    private final List<BudgetRegModel> budgetRegModels;
    private final List<BudgetRegValue> budgetRegValues;

    public BudgetParam(List<BudgetRegModel> budgetRegModels, List<BudgetRegValue> budgetRegValues) {
        this.budgetRegModels = budgetRegModels;
        this.budgetRegValues = budgetRegValues;
    }

    public List<BudgetRegModel> getBudgetRegModels() {
        return budgetRegModels;
    }

    public List<BudgetRegValue> getBudgetRegValues() {
        return budgetRegValues;
    }
}
