/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: where a form opens.
 */
package kd.bos.form;

public enum ShowType {
    MainNewTabPage
}
