// Stand-in for the host platform: how a form is opened (not kept: the stand-in shows nothing).
package kd.bos.form;

public class OpenStyle {
    public void setShowType(ShowType showType) {
    }
}
