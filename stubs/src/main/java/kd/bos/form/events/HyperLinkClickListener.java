/*
 * Plain stand-in of the host platform, written so that the plug-ins run here.
 */
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent event);
}
