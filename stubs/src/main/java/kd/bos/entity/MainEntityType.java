/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: an entity with the
 * fields the host declares for it.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    private final transient Map<String, IDataEntityProperty> fields = new ConcurrentHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    public Map<String, IDataEntityProperty> getFields() {
        return fields;
    }

    /** A deserialized record gets the one type of its name back. */
    private Object readResolve() {
        return EntityMetadataCache.getDataEntityType(getName());
    }
}
