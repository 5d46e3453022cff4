package kd.pmgt.pmbs.mservice.impl.budget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.budget.BudgetRegModel;
import kd.pmgt.pmbs.common.budget.BudgetRegValue;
import kd.pmgt.pmbs.common.enums.BudgetRegFieldTypeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.mservice.budget.ProjectBudgetService;

/**
 * 项目预算服务实现
 */
public class ProjectBudgetServiceImpl implements ProjectBudgetService {

    /**
     * Reads the registration record (pmbs_budgetreg) of the bill's entity and operation. Each regentry
     * row gives a model; the values are read from every header, entry or sub-entry row at the first
     * PROJECT key, the budget from the same row at the first BUDGET key's last part.
     */
    @Override
    public BudgetParam initBudgetParam(DynamicObject bill, String operation) {
        QFilter filter = new QFilter("billentity", "=", bill.getDynamicObjectType().getName());
        filter.and("operation", "=", operation);
        DynamicObject budgetReg = BusinessDataServiceHelper.loadSingle("pmbs_budgetreg",
                "billentity,operation,budgettype,regentry,regentry.fieldtype,regentry.fieldregkey", filter.toArray());
        if (budgetReg == null) {
            return null;
        }
        String budgetType = budgetReg.getString("budgettype");
        BudgetSourceTypeEnum budgetSourceType = Arrays.stream(BudgetSourceTypeEnum.values())
                .filter(o -> o.getValue().equals(budgetType)).findFirst().orElse(null);
        List<BudgetRegModel> budgetRegModels = new ArrayList<>();
        for (DynamicObject regEntry : budgetReg.getDynamicObjectCollection("regentry")) {
            for (BudgetRegFieldTypeEnum fieldType : BudgetRegFieldTypeEnum.values()) {
                if (fieldType.getNumber().equals(regEntry.getString("fieldtype"))) {
                    budgetRegModels.add(new BudgetRegModel(fieldType, regEntry.getString("fieldregkey")));
                }
            }
        }
        String projectKey = getFirstRegKey(budgetRegModels, BudgetRegFieldTypeEnum.PROJECT);
        String budgetKey = getFirstRegKey(budgetRegModels, BudgetRegFieldTypeEnum.BUDGET);
        List<BudgetRegValue> budgetRegValues = new ArrayList<>();
        if (projectKey != null) {
            String[] projectPath = projectKey.split("\\.");
            String budgetField = budgetKey == null ? null : budgetKey.substring(budgetKey.lastIndexOf('.') + 1);
            for (DynamicObject row : getRows(bill, projectPath, 0)) {
                DynamicObject budget = budgetField == null ? null : row.getDynamicObject(budgetField);
                budgetRegValues.add(new BudgetRegValue(row.getDynamicObject(projectPath[projectPath.length - 1]),
                        budget, budgetSourceType));
            }
        }
        return new BudgetParam(budgetRegModels, budgetRegValues);
    }

    private String getFirstRegKey(List<BudgetRegModel> budgetRegModels, BudgetRegFieldTypeEnum fieldType) {
        return budgetRegModels.stream().filter(o -> o.getFieldType() == fieldType)
                .map(BudgetRegModel::getFieldRegKey).findFirst().orElse(null);
    }

    /**
     * The rows that hold the last part of the path: the object itself, or the rows of its entries
     * named by the parts before it.
     */
    private List<DynamicObject> getRows(DynamicObject dataEntity, String[] path, int depth) {
        if (depth == path.length - 1) {
            return Collections.singletonList(dataEntity);
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : dataEntity.getDynamicObjectCollection(path[depth])) {
            rows.addAll(getRows(row, path, depth + 1));
        }
        return rows;
    }
}
