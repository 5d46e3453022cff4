/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: a field of an entity.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
}
