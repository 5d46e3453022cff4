/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: saves records into the
 * in-memory store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class SaveServiceHelper {
    public static void save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            DataStore.save(record);
        }
    }
}
