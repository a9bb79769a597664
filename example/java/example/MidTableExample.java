/*
 * Saves an app record and an entity object under it, opens the hrdi_midtableconfigtpl form, points
 * its entityobj field at the saved entity, marks the billhead tree row as an integration field,
 * and prints every treeentryentity row and midentitynumber. The app is saved first because its
 * returned object becomes the entity's bizappid.
 */
package example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Plays the host for the mid-table template form: one sample entity, chosen and integrated at its bill head. */
public class MidTableExample {
    public static void main(String[] args) {
        DynamicObject app = save("bos_devportal_bizapp", "ex_app", "Example app", null);
        save("bos_entityobject", "ex_employee", "Employee", app);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hrdi_midtableconfigtpl");
        FormView view = new FormView(parameter, null);
        IDataModel model = view.getModel();
        view.edit("entityobj", "ex_employee");
        int row = 0;
        // Counts up from row 0 until entitynumber reads billhead, leaving row at the first such
        // index, so a billhead row must exist.
        while (!"billhead".equals(model.getValue("entitynumber", row))) {
            row++;
        }
        view.edit("isintegrationfield", true, row);
        for (DynamicObject r : model.getEntryEntity("treeentryentity")) {
            System.out.printf("%-12s isintegrationfield=%-5s ismustinput=%s%n", r.getString("entitynumber"),
                r.getBoolean("isintegrationfield"), r.getBoolean("ismustinput"));
        }
        System.out.println("midentitynumber=" + model.getValue("midentitynumber"));
    }

    private static DynamicObject save(String entity, String number, String name, DynamicObject app) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // id and number share one value, so the entity is saved with id ex_employee, the same
        // string later passed to entityobj.
        obj.set("id", number);
        obj.set("number", number);
        obj.set("name", name);
        if (app != null) {
            obj.set("bizappid", app);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }
}
