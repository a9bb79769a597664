// Stand-in for the host platform: the channel to the client.
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);

    void addAction(String actionName, Object param);

    EntryState getEntryState(String entryKey);
}
