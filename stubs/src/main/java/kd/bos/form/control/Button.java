// Stand-in for the host platform: a button and its click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Button extends Control {
    private final List<ClickListener> listeners = new ArrayList<>();

    public Button(String key, IFormView view) {
        super(key, view);
    }

    public void addClickListener(ClickListener listener) {
        listeners.add(listener);
    }

    public List<ClickListener> getListeners() {
        return listeners;
    }

    @Override
    public void clearListeners() {
        listeners.clear();
    }
}
