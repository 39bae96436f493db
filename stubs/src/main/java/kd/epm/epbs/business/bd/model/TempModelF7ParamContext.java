// Stand-in for the base module's model F7 context built in code rather than from a form.
package kd.epm.epbs.business.bd.model;

public class TempModelF7ParamContext extends ModelF7ParamContext {
}
