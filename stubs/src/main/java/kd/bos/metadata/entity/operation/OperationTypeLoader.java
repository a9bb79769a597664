// Stand-in for the host platform: loads the platform's operation types from the resource operationtypes.json.
package kd.bos.metadata.entity.operation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.Resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypes;

public class OperationTypeLoader {
    private static List<JSONObject> definitions;

    public static synchronized List<JSONObject> definitions() {
        if (definitions == null) {
            try {
                definitions = JSON.parseObject(Resources.toString(Resources.getResource("operationtypes.json"), StandardCharsets.UTF_8))
                    .getJSONArray("types").toJavaList(JSONObject.class);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return definitions;
    }

    public static OperationTypes loadAll(String modelType, List<String> appNumbers, String entityNumber) {
        OperationTypes types = new OperationTypes();
        for (JSONObject d : definitions()) {
            JSONArray apps = d.getJSONArray("apps");
            JSONArray entities = d.getJSONArray("entities");
            if (d.getJSONArray("modelTypes").contains(modelType)
                && (apps == null || !Collections.disjoint(apps, appNumbers))
                && (entities == null || entities.contains(entityNumber))) {
                String desc = d.getString("desc");
                types.getOpTypes().add(new OperationType(d.getString("id"), new LocaleString(d.getString("name")),
                    desc == null ? null : new LocaleString(desc), d.getLongValue("seq")));
            }
        }
        return types;
    }
}
