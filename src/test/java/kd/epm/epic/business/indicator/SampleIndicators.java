/*
 * Builds indicator DynamicObjects for tests and saves the REV, COST and GP set over the synced
 * sample store. indicator() fills fixed defaults and dimension rows, base() adds the amount metric
 * and data model 3001, and calc() adds a formula and lets IndicatorValidator fill the reference
 * rows and data model. In save(), REV and COST are stored in an earlier call than the one that
 * builds GP, so they already exist when GP's formula is filled.
 */
package kd.epm.epic.business.indicator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epic.business.SampleStore;

/** Indicators over the sample biz model 3001 (facts-3001.json), saved as the host's indicator form saves them. */
public final class SampleIndicators {

    /**
     * Maps a dimension number to {ref dim id, display name}. An unknown number returns null and
     * makes indicator() throw a NullPointerException.
     */
    private static final Map<String, Object[]> DIMS = new HashMap<>();

    static {
        DIMS.put("Year", new Object[]{11001L, "年度"});
        DIMS.put("Period", new Object[]{11002L, "期间"});
        DIMS.put("Entity", new Object[]{11003L, "组织"});
        DIMS.put("Account", new Object[]{11004L, "科目"});
    }

    private SampleIndicators() {
    }

    /** synced() plus REV (amount with filter Account = A001), COST (amount, Account defaults to A002) and GP = REV - COST. */
    public static void save() {
        SampleStore.synced();
        // Clears per-thread cached values left from the sync before the indicators are saved.
        ThreadCache.clear();
        DynamicObject rev = base("REV", "Year", "Period", "Entity");
        DynamicObject filter = rev.getDynamicObjectCollection("filterlist").addNew();
        filter.set("filterdim", "Account");
        filter.set("qcp", "=");
        filter.set("filtervalue", "A001");
        SaveServiceHelper.save(new DynamicObject[]{rev, base("COST", "Year", "Period", "Entity", "Account=A002")});
        SaveServiceHelper.save(new DynamicObject[]{calc("GP", "REV - COST", "Year", "Period", "Entity")});
    }

    /** A new indicator row; a dimension "Account=A002" has the default member A002. */
    public static DynamicObject indicator(String number, String type, String... dims) {
        DynamicObject o = new DynamicObject("epic_indicator");
        o.set("number", number);
        o.set("name", new LocaleString(number + " name"));
        o.set("type", type);
        o.set("enable", true);
        o.set("datatype", "1");
        // Aggregation "1" is the default. The query test overrides it with "2" to count facts
        // instead.
        o.set("aggtype", "1");
        o.set("precision", 2);
        o.set("showunit", "1");
        for (String dim : dims) {
            // "Account=A002" splits into the dimension and its default member. A spec without '='
            // stores a null member.
            String[] parts = dim.split("=");
            DynamicObject row = o.getDynamicObjectCollection("dimlist").addNew();
            row.set("dimnumber", parts[0]);
            row.set("dimname", new LocaleString((String) DIMS.get(parts[0])[1]));
            row.set("refdim", DIMS.get(parts[0])[0]);
            row.set("member", parts.length > 1 ? parts[1] : null);
        }
        return o;
    }

    static DynamicObject base(String number, String... dims) {
        // Type "1" is used for stored-metric indicators, and calc() uses "2" for formula
        // indicators.
        DynamicObject o = indicator(number, "1", dims);
        o.set("metric", "amount");
        o.set("datamodel", 3001L);
        return o;
    }

    /** A formula indicator with its ref rows and data model filled as the form's save does. */
    static DynamicObject calc(String number, String formula, String... dims) {
        DynamicObject o = indicator(number, "2", dims);
        o.set("indicatorformula", formula);
        IndicatorValidator.fillCalcRefSubTable(o);
        IndicatorValidator.fillCalcDataModel(o);
        return o;
    }
}
