package kd.pmgt.pmbs.mservice.budget;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmbs.common.budget.BudgetParam;

/**
 * 项目预算服务
 */
public interface ProjectBudgetService {
    /**
     * The budget registration of the bill's entity for that operation, with the values read from the
     * bill; null when the entity has no registration for it.
     */
    BudgetParam initBudgetParam(DynamicObject bill, String operation);
}
