/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: an open form that records
 * the tips, messages, shown forms, downloads and visibility for the host to read.
 */
package kd.bos.mvc.form;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;

public class FormView implements IFormView {
    private final FormShowParameter formShowParameter;
    private final IDataModel model;
    private final Map<String, Control> controls = new ConcurrentHashMap<>();
    private final Map<String, String> pageCacheValues = new ConcurrentHashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return pageCacheValues.get(key);
        }

        @Override
        public void put(String key, String value) {
            pageCacheValues.put(key, value);
        }
    };
    private final Map<String, Boolean> visibility = new ConcurrentHashMap<>();
    private final ControlFilters controlFilters = new ControlFilters();
    private final List<String> tips = new CopyOnWriteArrayList<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<FormShowParameter> shownForms = new CopyOnWriteArrayList<>();
    private final List<String> downloads = new CopyOnWriteArrayList<>();
    private IFormView parentView;

    public FormView(FormShowParameter formShowParameter, DynamicObject dataEntity) {
        this.formShowParameter = formShowParameter;
        this.model = new DataModel(dataEntity);
    }

    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /**
     * This stub only adds the tip to the list that getTips returns, while the platform's form view
     * shows the tip to the user.
     */
    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            visibility.put(key, visible);
        }
    }

    /** Whether the control is shown; controls are shown until hidden. */
    public boolean isVisible(String key) {
        return visibility.getOrDefault(key, true);
    }

    /**
     * The stub only records the parameter for getShownForms, while the platform opens the form. No
     * form opens here and none of that form's plug-ins run.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void updateView(String key) {
        // The stand-in has no screen to refresh; the model already holds the data.
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    /**
     * The stub only records the address for getDownloads, while the platform's view starts the
     * download on the client.
     */
    @Override
    public void download(String url) {
        downloads.add(url);
    }

    public List<String> getTips() {
        return tips;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getDownloads() {
        return downloads;
    }
}
