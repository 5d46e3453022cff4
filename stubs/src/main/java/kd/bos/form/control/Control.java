/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: a control on a form,
 * known by its key.
 */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
    private final String key;
    private IFormView view;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
