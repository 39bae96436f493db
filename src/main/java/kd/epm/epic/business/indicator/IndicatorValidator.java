/*
 * Static checks for indicator fields each return a localized error message when a value fails and
 * null when it passes, so a caller can test each result and collect messages. The two fill methods
 * instead change an indicator data entity based on its "indicatorformula". fillCalcRefSubTable
 * rebuilds the "ref" rows from the numbers IndicatorServiceHelper finds in the formula.
 * fillCalcDataModel sets "datamodel" only when the formula resolves to exactly one data model id.
 */
package kd.epm.epic.business.indicator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;

/**
 * 指标信息校验器
 */
public class IndicatorValidator {
    /**
     * Length limits are inclusive: a 25-character number or a 50-character name passes, and one
     * more character fails.
     */
    public static final int NUMBER_MAX_LENGTH = 25;
    public static final int NAME_MAX_LENGTH = 50;
    public static final int DESCRIPTION_MAX_LENGTH = 200;
    /**
     * validateDimlistSize accepts up to 50 dimension rows; 51 fails.
     */
    public static final int DIMLIST_MAX_SIZE = 50;
    /**
     * The precision range is inclusive on both ends, 0 through 16.
     */
    public static final int PRECISION_MIN = 0;
    public static final int PRECISION_MAX = 16;
    /**
     * These codes match the export helper's combos, where show unit "7" is percent and datatype
     * "2" is ratio; validateRatioShowunit pairs them.
     */
    public static final String SHOWUNIT_PERCENT = "7";
    public static final String DATATYPE_RATIO = "2";

    /**
     * Only static members are used, so instances are never created.
     */
    private IndicatorValidator() {
    }

    /**
     * The emptiness check runs first, so the length check never sees null.
     */
    public static String validateNumber(String number) {
        if (StringUtils.isEmpty(number)) {
            return ResManager.loadKDString("编码不能为空。", "IndicatorValidator_1", "epm-epic-business");
        }
        if (number.length() > NUMBER_MAX_LENGTH) {
            return String.format(ResManager.loadKDString("编码长度必须大于0且小于%d。", "IndicatorValidator_10",
                    "epm-epic-business"), NUMBER_MAX_LENGTH);
        }
        return null;
    }

    public static String validateName(String name) {
        if (StringUtils.isEmpty(name)) {
            return ResManager.loadKDString("名称不能为空。", "IndicatorValidator_3", "epm-epic-business");
        }

        if (name.length() > NAME_MAX_LENGTH) {
            return String.format(ResManager.loadKDString("名称长度不能超过%d。", "IndicatorValidator_11",
                    "epm-epic-business"), NAME_MAX_LENGTH);
        }
        return null;
    }

    public static String validateDescription(String description) {
        // A null or empty description is allowed; only its length is limited.
        if (description != null && description.length() > DESCRIPTION_MAX_LENGTH) {
            return String.format(ResManager.loadKDString("说明长度不能超过%d。", "IndicatorValidator_12",
                    "epm-epic-business"), DESCRIPTION_MAX_LENGTH);
        }
        return null;
    }

    /**
     * Takes only a row count so the caller passes the dimlist size; kept apart from
     * validateDimlistSize so each message can be reported on its own.
     */
    public static String validateDimlistNotEmpty(int size) {
        if (size == 0) {
            return ResManager.loadKDString("分析维度不能为空。", "IndicatorValidator_6", "epm-epic-business");
        }
        return null;
    }

    public static String validateDimlistSize(int size) {
        if (size > DIMLIST_MAX_SIZE) {
            return String.format(ResManager.loadKDString("分析维度最多允许%d个维度。", "IndicatorValidator_13",
                    "epm-epic-business"), DIMLIST_MAX_SIZE);
        }
        return null;
    }

    /**
     * Keeps the first row index of each dimension number and stops at the first repeat, reporting
     * 1-based rows. Example: rows 0 and 2 both "A" gives rows 1 and 3. Rows with a blank number
     * are skipped, so empty rows never count as duplicates.
     */
    public static String validateDimNumberNoDuplicate(DynamicObjectCollection dimlist) {
        Map<String, Integer> dimNumberIndexMap = new HashMap<>(dimlist.size());
        for (int i = 0; i < dimlist.size(); i++) {
            DynamicObject dimensionObject = dimlist.get(i);
            String dimNumber = dimensionObject.getString("dimnumber");
            if (StringUtils.isEmpty(dimNumber)) {
                continue;
            }
            Integer index = dimNumberIndexMap.get(dimNumber);
            if (index != null) {
                return String.format(ResManager.loadKDString("分析维度第%1$s行与第%2$s行存在重复的维度编码",
                        "IndicatorValidator_15", "epm-epic-business"), index + 1, i + 1);
            }
            dimNumberIndexMap.put(dimNumber, i);
        }
        return null;
    }

    public static String validatePrecision(Integer precision) {
        // Null precision passes; -1 or 17 fails.
        if (precision != null && (precision < PRECISION_MIN || precision > PRECISION_MAX)) {
            return String.format(ResManager.loadKDString("精度必须在%1$s~%2$s之间。", "IndicatorValidator_14",
                    "epm-epic-business"), PRECISION_MIN, PRECISION_MAX);
        }
        return null;
    }

    public static String validateRatioShowunit(String datatype, String showunit) {
        // Calling equals on the constants keeps a null datatype or show unit from throwing; ratio
        // datatype with a null show unit fails.
        if (DATATYPE_RATIO.equals(datatype) && !SHOWUNIT_PERCENT.equals(showunit)) {
            return ResManager.loadKDString("比率型指标的展示单位只能为百分比。", "IndicatorValidator_9",
                    "epm-epic-business");
        }

        return null;
    }

    public static void fillCalcRefSubTable(DynamicObject dataEntity) {
        String indicatorFormula = dataEntity.getString("indicatorformula");
        // An empty formula returns before the clear, so existing ref rows are left as they were.
        if (StringUtils.isEmpty(indicatorFormula)) {
            return;
        }
        Set<String> numbers = IndicatorServiceHelper.get().getCalcNumbers(indicatorFormula);

        DynamicObjectCollection refList = dataEntity.getDynamicObjectCollection("ref");
        // Cleared before refilling so the sub-table holds only numbers from the current formula,
        // one row per distinct number in the returned set.
        refList.clear();

        for (String number : numbers) {
            DynamicObject ref = refList.addNew();
            ref.set("refnumber", number);
        }
    }

    public static void fillCalcDataModel(DynamicObject dataEntity) {
        Set<Long> dataModelIds = IndicatorServiceHelper.get().getAllDataModelIds(dataEntity.getString("indicatorformula"));
        // Zero or several data model ids leave the existing "datamodel" value unchanged.
        if (dataModelIds.size() == 1) {
            dataEntity.set("datamodel", dataModelIds.iterator().next());
        }
    }
}
