// Stand-in for the base module's cached model: the model with its source app.
package kd.epm.epbs.common.cache.model;

import kd.epm.epbs.common.enums.AppTypeEnum;

public class ModelCache {

    private final Model model;

    public ModelCache(AppTypeEnum appType) {
        this.model = new Model(appType);
    }

    public Model getModel() {
        return model;
    }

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
