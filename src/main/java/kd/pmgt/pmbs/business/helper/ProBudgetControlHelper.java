package kd.pmgt.pmbs.business.helper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;

/**
 * 项目预算控制
 */
public class ProBudgetControlHelper {
    /**
     * The budget control type on the project's approval; CTRL_SUMYEARBUDGET when the project has no
     * approval or its approval names no known type.
     */
    public static ProBudgetCtrlEnums getProjectBudgetControlType(DynamicObject project) {
        DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "probudgetctrl",
                new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
        String budgetCtrl = approval == null ? null : approval.getString("probudgetctrl");
        return Arrays.stream(ProBudgetCtrlEnums.values()).filter(o -> o.getValue().equals(budgetCtrl))
                .findFirst().orElse(ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET);
    }
}
