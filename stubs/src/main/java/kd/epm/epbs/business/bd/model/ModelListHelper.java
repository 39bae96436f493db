// Stand-in for the base module's model list helper: the model F7 context for an app.
package kd.epm.epbs.business.bd.model;

public class ModelListHelper {

    /** The context for the app's model F7; the base module (epbs) is the only caller and sees every app's models. */
    public static ModelF7ParamContext createTempModelF7Ctx(String appNum, TempModelF7ParamContext ctx) {
        return ctx;
    }
}
