/*
 * Describes one analysis dimension of an indicator and resolves member numbers inside it.
 * getYearMember and getPeriodMember load the member numbers through getMemberNumberList, which
 * filters by dimension id and by the views getViews fetches for the owning indicator, then match
 * the requested number exactly or by suffix. The indicator back-reference must be set before any
 * lookup, because getViews and getAppTypeEnum read it.
 */
package kd.epm.epic.business.indicator;

import java.io.Serializable;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.bean.IBean;
import kd.epm.epbs.common.cache.model.ModelCache;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epic.business.dimension.EpicMemberServiceHelper;

/**
 *
 *Analysis dimension class for EPIC indicators
 */
public class AnalysisDim implements IBean, Serializable {
    private static final long serialVersionUID = 294468202628333677L;

    private Long id;
    private String number;
    private ILocaleString name;
    private long dimensionId;
    private String defaultMember;
    private Indicator indicator;

    public Long getId() {
        return id;
    }

    /**
     * The id, number and name setters are protected, so Indicator.dyToBean can fill them from the
     * same package.
     */
    protected void setId(Long id) {
        this.id = id;
    }


    public String getNumber() {
        return number;
    }

    protected void setNumber(String number) {
        this.number = number;
    }



    public ILocaleString getName() {
        return name;
    }

    protected void setName(ILocaleString name) {
        this.name = name;
    }



    public String getDefaultMember() {
        return defaultMember;
    }

    public void setDefaultMember(String defaultMember) {
        this.defaultMember = defaultMember;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Indicator getIndicator() {
        return indicator;
    }

    public void setIndicator(Indicator indicator) {
        this.indicator = indicator;
    }

    public Set<String> getMemberNumberList() {
        Set<Long> views = getViews();
        // The views hash is appended straight after the dimension id, so dimension 12 with a views
        // hash of 345 gives the key epic_simple_member_list_12345.
        String key = "epic_simple_member_list_" + getDimensionId() + views.hashCode();
        return ThreadCache.get(key, () -> {
            QFilter qFilter = new QFilter("dimension", "=", getDimensionId())
                    .and("view", "in", views);
            // 尝试获取维度成员
            return EpicMemberServiceHelper.get().findNumbers(qFilter);
        });
    }


    public Set<Long> getViews(){
        // Views are fetched for the owning indicator and this dimension's number, and cached under
        // this dimension's id.
        String key = "epic_getViews_" + getId();
        return ThreadCache.get(key, () -> IndicatorServiceHelper.get().getDimViews(indicator, number));
    }

    private AppTypeEnum getAppTypeEnum() {
        // Model id 0 means Indicator.getModelId found no biz model, so EPIC is assumed; a missing
        // model or any exception during the model lookup also falls back to EPIC.
        String key = "epic_appTypeEnum_" + indicator.getId();
        return ThreadCache.get(key, () ->{
            long modelId = indicator.getModelId();
            if (modelId == 0) {
                return AppTypeEnum.EPIC;
            }
            try {
                ModelCache modelCache = ModelCacheHelper.get(modelId);
                if (modelCache != null && modelCache.getModel() != null) {
                    return modelCache.getModel().getAppTypeEnum();
                }
            } catch (Exception ignore) {
            }
            return AppTypeEnum.EPIC;
        });
    }

    /**
     * Three passes, returning the first hit in the set's iteration order, or null: exact equality,
     * then a member ending with the number, then, for numbers starting with FY, a member ending
     * with the rest. FY2023 against {Y2023} fails the first two passes and matches Y2023 on 2023.
     */
    public String getYearMember(String number) {
        Set<String> memberNumberList = getMemberNumberList();
        for (String memberNumber : memberNumberList) {
            if (number.equals(memberNumber)) {
                return number;
            }
        }

        for (String memberNumber : memberNumberList) {
            if (memberNumber != null && memberNumber.endsWith(number)) {
                return memberNumber;
            }
        }

        if (number.startsWith("FY")) {
            String suffix = number.substring(2);
            for (String memberNumber : memberNumberList) {
                if (memberNumber != null && memberNumber.endsWith(suffix)) {
                    return memberNumber;
                }
            }
        }

        return null;
    }

    /**
     * For EB or CM apps every HY is rewritten to HF before a second exact try, so HY1 finds HF1;
     * the final suffix pass then also uses the rewritten number, and null is returned when nothing
     * matches.
     */
    public String getPeriodMember(String number) {
        AppTypeEnum appTypeEnum =  getAppTypeEnum();
        Set<String> memberNumberList = getMemberNumberList();
        for (String memberNumber : memberNumberList) {
            if (number.equals(memberNumber)) {
                return number;
            }
        }

        if (appTypeEnum.isEbApp() || appTypeEnum.isCMApp()) {
            number = number.replace("HY", "HF");
            for (String memberNumber : memberNumberList) {
                if (number.equals(memberNumber)) {
                    return number;
                }
            }
        }
        for (String memberNumber : memberNumberList) {
            if (memberNumber != null && memberNumber.endsWith(number)) {
                return memberNumber;
            }
        }
        return null;
    }


}
