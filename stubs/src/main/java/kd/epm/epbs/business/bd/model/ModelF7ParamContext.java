// Stand-in for the base module's model F7 context: the models (epbs_model) the current user may use.
package kd.epm.epbs.business.bd.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public class ModelF7ParamContext {

    private boolean onlyManager;

    public void setOnlyManager(boolean onlyManager) {
        this.onlyManager = onlyManager;
    }

    /** A new list of model ids; with onlyManager, those whose "managers" (user ids "1,2") name the user or are unset. */
    public Collection<Long> getLimitedModelIds() {
        String user = String.valueOf(RequestContext.get().getCurrUserId());
        List<Long> ids = new ArrayList<>();
        for (DynamicObject model : QueryServiceHelper.query("epbs_model", "id,managers", null)) {
            String managers = model.getString("managers");
            if (!onlyManager || managers == null || Arrays.asList(managers.split(",")).contains(user)) {
                ids.add(model.getLong("id"));
            }
        }
        return ids;
    }
}
