package kd.hdtc.hrdi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Test helper: saves records to the stand-in store and opens forms in the stand-in host.
 */
public final class TestHost {
    private TestHost() {
    }

    /** Saves a record of the entity with the given property/value pairs. */
    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** Saves the bos_entityobject record of an entity (pk = number) in the given app. */
    public static DynamicObject entityObject(String number, String name, String appId) {
        DynamicObject app = appId == null ? null : BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp");
        return save("bos_entityobject", "id", number, "number", number, "name", name, "bizappid", app);
    }

    /** Opens a new form. */
    public static FormView open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return new FormView(parameter, null);
    }
}
