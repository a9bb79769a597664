package kd.hdtc.hrdi.formplugin.web.common.form;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.hdtc.hrdbs.formplugin.web.HDTCDataBaseEdit;

/**
 * Base of the hrdi data edit forms; subclasses add their own F7 filters.
 */
public abstract class AbstractBaseDataEditPlugin extends HDTCDataBaseEdit implements BeforeF7SelectListener {

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
    }
}
