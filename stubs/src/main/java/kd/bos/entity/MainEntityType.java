// Stand-in for the host platform: a form's or entity's main type, with the metadata it was read from.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private String dbRouteKey;
    private JSONObject metadata = new JSONObject();

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public String getAppId() {
        return metadata.getString("bizappId");
    }

    public JSONObject getMetadata() {
        return metadata;
    }

    void setMetadata(JSONObject metadata) {
        this.metadata = metadata;
    }
}
