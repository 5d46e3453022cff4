/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: the data of an open
 * form.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    DynamicObjectCollection getEntryEntity(String key);

    DynamicObject getEntryRowEntity(String key, int index);

    void setValue(String key, Object value);

    Object getValue(String key);

    void updateEntryCache(DynamicObjectCollection rows);

    MainEntityType getDataEntityType();

    void setEntryCurrentRowIndex(String key, int index);
}
