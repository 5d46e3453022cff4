/*
 * Static wrappers that load DynamicObject arrays of an entity through
 * BusinessDataServiceHelper.load, passing the selected properties and filters and, in the second
 * form, an order-by string.
 */
package kd.pmgt.pmbs.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据查询工具
 */
public class QueryDataServiceUtils {
    public static DynamicObject[] loadDyn(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters);
    }

    public static DynamicObject[] loadDyn(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters, orderBy);
    }
}
