/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: texts a page keeps
 * between its events.
 */
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);
}
