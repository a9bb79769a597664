// Stand-in for the host platform's HR library: the base of the HR edit-form plugins.
package kd.hdtc.hrdbs.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class HDTCDataBaseEdit extends AbstractFormPlugin {
}
