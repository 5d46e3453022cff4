package kd.pmgt.pmbs.example;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The host's data for the examples: records saved into the host's store, and the texts they print.
 */
public final class ExampleData {
    private ExampleData() {
    }

    /** Saves a record of the entity with that id and the given property names and values. */
    public static DynamicObject save(String entity, Object id, Object... namesAndValues) {
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        record.set("id", id);
        fill(record, namesAndValues);
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /** Adds a row to the entry of the record, with the given property names and values. */
    public static DynamicObject addRow(DynamicObject record, String entryKey, Object... namesAndValues) {
        DynamicObject row = record.getDynamicObjectCollection(entryKey).addNew();
        fill(row, namesAndValues);
        return row;
    }

    private static void fill(DynamicObject record, Object... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            record.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
    }

    /** Prints each row as "key=value" pairs; a reference shows its name. */
    public static void print(String title, DynamicObjectCollection rows, String... keys) {
        System.out.println(title + " (" + rows.size() + " rows)");
        for (DynamicObject row : rows) {
            StringBuilder line = new StringBuilder(" ");
            for (String key : keys) {
                line.append(' ').append(key).append('=').append(text(row.get(key)));
            }
            System.out.println(line);
        }
    }

    public static String text(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("name");
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value == null ? "-" : value.toString();
    }
}
