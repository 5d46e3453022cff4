/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: an open form.
 */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.ControlFilters;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    /** The control of that key; null when the form has none. */
    <T> T getControl(String key);

    IDataModel getModel();

    IPageCache getPageCache();

    void showTipNotification(String message);

    void showMessage(String message);

    void setVisible(Boolean visible, String... keys);

    void showForm(FormShowParameter parameter);

    void updateView(String key);

    ControlFilters getControlFilters();

    void download(String url);
}
