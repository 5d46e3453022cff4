/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: records as Base64 text of
 * Java serialization.
 */
package kd.bos.servicehelper.util;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;

public class DynamicObjectSerializeUtil {
    public static String serialize(Object[] dataEntities, DynamicObjectType type) {
        return SerializationUtils.serializeToBase64(dataEntities);
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        return (Object[]) SerializationUtils.deSerializeFromBase64(text);
    }
}
