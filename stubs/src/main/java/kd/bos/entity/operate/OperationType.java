// Stand-in for the host platform: an operation type of the platform.
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.LocaleString;

public class OperationType {
    private final String id;
    private final LocaleString name;
    private final LocaleString desc;
    private final long seq;

    public OperationType(String id, LocaleString name, LocaleString desc, long seq) {
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.seq = seq;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public LocaleString getDesc() {
        return desc;
    }

    public long getSeq() {
        return seq;
    }
}
