/*
 * Plain stand-in of the host platform, written so that the plug-ins run here.
 */
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
