// Stand-in for the base module's dimension constants.
package kd.epm.epbs.common.constant;

public class DimConstant {

    /** Field number of the measure column of a multi-measure business model. */
    public static final String MEASURE_KEY = "measure";
}
