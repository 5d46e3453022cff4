/*
 * Plain stand-in of the host platform, written so that the plug-ins run here.
 */
package kd.bos.form.field.events;

public interface BeforeF7ViewDetailListener {
    void beforeF7ViewDetail(BeforeF7ViewDetailEvent event);
}
