/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: a field that refers to a
 * base data record and can open its detail.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;

public class BasedataEdit extends Control {
    private final String baseEntityId;
    private final List<BeforeF7ViewDetailListener> viewDetailListeners = new ArrayList<>();

    public BasedataEdit(String key, String baseEntityId) {
        super(key);
        this.baseEntityId = baseEntityId;
    }

    public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener listener) {
        viewDetailListeners.add(listener);
    }

    /** Asks to view the record's detail; unless a listener cancels, the record's own form opens. */
    public void viewDetail(Object pkId) {
        BeforeF7ViewDetailEvent event = new BeforeF7ViewDetailEvent(this, pkId);
        for (BeforeF7ViewDetailListener listener : viewDetailListeners) {
            listener.beforeF7ViewDetail(event);
        }
        if (!event.isCancel()) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(baseEntityId);
            parameter.setPkId(pkId);
            getView().showForm(parameter);
        }
    }
}
