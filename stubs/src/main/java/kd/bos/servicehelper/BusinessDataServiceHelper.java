/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: loads records from the
 * in-memory store.
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return DataStore.find(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = DataStore.find(entityName, filters, null);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The record whose primary key has the text of pk; null when there is none. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        for (DynamicObject record : DataStore.find(entityName, new QFilter[0], null)) {
            if (record.getPkValue().toString().equals(String.valueOf(pk))) {
                return record;
            }
        }
        return null;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }
}
