// Stand-in for the host platform: a grid; its selection state is kept by the view.
package kd.bos.form.control;

import kd.bos.form.EntryState;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

public class AbstractGrid extends Control {
    public AbstractGrid(String key, IFormView view) {
        super(key, view);
    }

    public EntryState getEntryState() {
        return view.getService(IClientViewProxy.class).getEntryState(key);
    }
}
