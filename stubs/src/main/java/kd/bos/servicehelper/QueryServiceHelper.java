/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: queries plain rows from
 * the in-memory store.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    /** Rows of just the selected properties, a reference given as its primary key. */
    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields,
                                                QFilter[] filters, String orderBys) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityName));
        for (DynamicObject record : DataStore.find(entityName, filters, orderBys)) {
            DynamicObject row = rows.addNew();
            for (String field : selectFields.split(",")) {
                Object value = record.get(field.trim());
                row.set(field.trim(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return rows;
    }
}
