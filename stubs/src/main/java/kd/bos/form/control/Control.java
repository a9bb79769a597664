// Stand-in for the host platform: a control of a form, named by its key.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
    protected final String key;
    protected final IFormView view;

    public Control(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    /** Drops the listeners that earlier plugin instances registered; a new request registers its own. */
    public void clearListeners() {
    }
}
