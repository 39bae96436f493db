/*
 * Decides whether the user must sign privacy agreements and, if so, opens the signing form.
 * Builder.build asks the BOS privacy statement service about types "3" and "4" and turns the reply
 * into a provider holding signed, formId, ids, types and success. The caller then checks
 * needSign() and, when it returns true, calls showSignPage so the form opens with those values. A
 * failed check produces a default provider whose needSign() is false.
 */
package kd.epm.epic.business.diagnosis.privacy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class PrivacyAgreementSignProvider {

    private static final Log log = LogFactory.getLog(PrivacyAgreementSignProvider.class);
    /**
     * signed true means nothing is left to sign. success is true only when the service returned a
     * Map.
     */
    private boolean signed;
    private String formId;
    private List<Long> privacyIdList;
    private List<String> privacyTypes;
    private boolean success;

    public PrivacyAgreementSignProvider() {}
    public PrivacyAgreementSignProvider(boolean signed, String formId, List<Long> privacyIdList, List<String> privacyTypes, boolean success) {
        this.signed = signed;
        this.formId = formId;
        this.privacyIdList = privacyIdList;
        this.privacyTypes = privacyTypes;
        this.success = success;
    }

    /**
     * Opens formId as a modal form and passes privacyIds and privacyTypes as custom parameters.
     * When the form closes, the callback reaches pluginName with the action key "privacySign". The
     * method does not check needSign itself. Any exception is logged at warn and swallowed, so the
     * caller gets no signal when it fails.
     */
    public void showSignPage(final IFormView view, String pluginName) {
        try {
            final FormShowParameter param = new FormShowParameter();
            param.setFormId(formId);
            param.setCustomParam("privacyIds", privacyIdList);
            param.setCustomParam("privacyTypes", privacyTypes);
            final CloseCallBack callBack = new CloseCallBack(pluginName, "privacySign");
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setCloseCallBack(callBack);
            view.showForm(param);
        } catch (Exception e) {
            log.warn(e);
        }
    }

    /**
     * Returns true only when the check succeeded, signed is false, formId is non-empty and
     * privacyIdList holds at least one id. A provider from a failed build has success false, so it
     * returns false.
     */
    public boolean needSign() {
        if (!success) {
            return false;
        }
        if (signed) {
            return false;
        } else {
            return StringUtils.isNotEmpty(formId) && privacyIdList != null
                    && (!privacyIdList.isEmpty());
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private boolean signed;
        private String formId;
        private List<Long> privacyIdList;
        private List<String> privacyTypes;
        private boolean success;
        /**
         * Sends ["3","4"] to checkNeedSignPrivacy. An empty reply map means already signed. A
         * reply that is not a Map, or any exception, returns a default provider.
         */
        public PrivacyAgreementSignProvider build() {
            try {
                final List<String> privacyTypeList = new ArrayList<>(4);
                privacyTypeList.add("3");
                privacyTypeList.add("4");

                final Object value = DispatchServiceHelper.invokeBOSService("bos", "IPrivacyStatementService", "checkNeedSignPrivacy", new Object[]{privacyTypeList});
                if (value instanceof Map) {
                    final Map<String, Object> resultMap = (Map<String, Object>) value;
                    log.info("checkNeedSignPrivacy result:" + resultMap);
                    success = true;
                    // An empty map from the service is read as nothing to sign.
                    if (resultMap.isEmpty()) {
                        signed = true;
                    } else {
                        formId = (String) resultMap.get("formId");
                        final List<Long> privacyIdList = (List<Long>) resultMap.get("privacyIdList");
                        final List<String> returnedTypeList = (List<String>) resultMap.get("privacyTypeList");
                        // With fewer than two returned types, the user counts as signed. For
                        // example, types ["3","4"] with ids [101, 102] give privacyIdList [101]
                        // and privacyTypes ["3"]. A reply without privacyTypeList or privacyIdList
                        // throws NullPointerException, which the catch turns into a default
                        // provider.
                        if (returnedTypeList.size() < 2) {
                            signed = true;
                        } else {
                            // only the first returned agreement is offered for signing, as type "3"
                            final List<Long> finalPrivacyIdList = new ArrayList<>(4);
                            finalPrivacyIdList.add(privacyIdList.get(0));
                            final List<String> finalPrivacyTypeList = new ArrayList<>(4);
                            finalPrivacyTypeList.add("3");
                            this.privacyIdList = finalPrivacyIdList;
                            this.privacyTypes = finalPrivacyTypeList;
                            signed = false;
                        }
                    }
                    // Here privacyIdList is the builder field, not the local above, so it stays
                    // null unless the unsigned branch set it. formId may be set even when signed
                    // is true.
                    return  new PrivacyAgreementSignProvider(signed, formId, privacyIdList, privacyTypes, success);
                } else {
                    // A non-Map reply leaves success false and falls through to the default
                    // provider.
                    log.error("Can't not convert value to Map:" + value);
                }
            } catch (Exception e) {
                // This also catches ClassCastException from the unchecked casts of the reply
                // values.
                log.warn(e);
            }
            // Every field here is false or null, so needSign() returns false and the caller shows
            // no form.
            return  new PrivacyAgreementSignProvider();
        }
    }

    public boolean isSigned() {
        return signed;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public List<Long> getPrivacyIdList() {
        return privacyIdList;
    }

    public void setPrivacyIdList(List<Long> privacyIdList) {
        this.privacyIdList = privacyIdList;
    }

    public List<String> getPrivacyTypes() {
        return privacyTypes;
    }

    public void setPrivacyTypes(List<String> privacyTypes) {
        this.privacyTypes = privacyTypes;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
