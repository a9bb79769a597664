// Stand-in for the host platform: the answer to a confirm (OK answers Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, Cancel
}
