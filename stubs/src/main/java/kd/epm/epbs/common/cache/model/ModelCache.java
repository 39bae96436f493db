// Stand-in for the base module's cached model: the model and the app that owns it.
package kd.epm.epbs.common.cache.model;

import kd.epm.epbs.common.enums.AppTypeEnum;

public class ModelCache {

    private final Model model;

    ModelCache(Model model) {
        this.model = model;
    }

    public Model getModel() {
        return model;
    }

    /** A model of the suite (epbs_model row). */
    public static class Model {

        private final AppTypeEnum appTypeEnum;

        Model(AppTypeEnum appTypeEnum) {
            this.appTypeEnum = appTypeEnum;
        }

        public AppTypeEnum getAppTypeEnum() {
            return appTypeEnum;
        }
    }
}
