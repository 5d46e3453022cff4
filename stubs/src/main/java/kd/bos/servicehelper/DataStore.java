/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: the in-memory store
 * behind the service helpers, records kept by their type name.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DataStore {
    private static final Map<String, List<DynamicObject>> RECORDS = new ConcurrentHashMap<>();

    /** Stores the record, in place of one with the same primary key; a record without one gets an id. */
    public static void save(DynamicObject record) {
        if (record.getPkValue() == null) {
            record.set("id", ORM.create().genLongIds(record.getDynamicObjectType(), 1)[0]);
        }
        String pk = record.getPkValue().toString();
        List<DynamicObject> records = RECORDS.computeIfAbsent(record.getDynamicObjectType().getName(),
                name -> new CopyOnWriteArrayList<>());
        records.removeIf(old -> pk.equals(old.getPkValue().toString()));
        records.add(record);
    }

    /** The records of the entity that meet every filter, in the order "property [asc|desc]". */
    public static List<DynamicObject> find(String entityName, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : RECORDS.getOrDefault(entityName, Collections.emptyList())) {
            boolean matched = true;
            for (QFilter filter : filters) {
                matched = matched && filter.test(record);
            }
            if (matched) {
                found.add(record);
            }
        }
        if (StringUtils.isNotBlank(orderBy)) {
            String[] order = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> comparator = (a, b) -> QFilter.compareValues(a.get(order[0]), b.get(order[0]));
            found.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        return found;
    }

    public static void clear() {
        RECORDS.clear();
    }
}
