/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: the data of a form held
 * as one record; a sub-entry is read from its parent entry's current row.
 */
package kd.bos.entity.datamodel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public class DataModel implements IDataModel {
    private final DynamicObject dataEntity;
    private final Map<String, Integer> currentRowIndexes = new ConcurrentHashMap<>();

    public DataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String key) {
        if (!(dataEntity.get(key) instanceof DynamicObjectCollection)) {
            for (Map.Entry<String, Integer> current : currentRowIndexes.entrySet()) {
                Object parentRows = dataEntity.get(current.getKey());
                if (parentRows instanceof DynamicObjectCollection && current.getValue() < ((DynamicObjectCollection) parentRows).size()) {
                    DynamicObject parentRow = ((DynamicObjectCollection) parentRows).get(current.getValue());
                    if (parentRow.get(key) instanceof DynamicObjectCollection) {
                        return parentRow.getDynamicObjectCollection(key);
                    }
                }
            }
        }
        return dataEntity.getDynamicObjectCollection(key);
    }

    @Override
    public DynamicObject getEntryRowEntity(String key, int index) {
        DynamicObjectCollection rows = getEntryEntity(key);
        return index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        dataEntity.set(rows.getDynamicObjectType().getName(), rows);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) dataEntity.getDynamicObjectType();
    }

    @Override
    public void setEntryCurrentRowIndex(String key, int index) {
        currentRowIndexes.put(key, index);
    }
}
