// Stand-in for the host platform's privacy statement service: answers from the statements (entity
// bos_privacystatement: type) and the users' signatures (entity bos_privacysign: user, statement) in the host's store.
package stubs.remote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class IPrivacyStatementService {

    /** The host's form where a user signs statements. */
    public static final String SIGN_FORM = "bos_privacystatement_sign";

    /** The current user's unsigned statements of the types, in type order: {formId, privacyIdList, privacyTypeList}; empty when none. */
    public Map<String, Object> checkNeedSignPrivacy(List<String> types) {
        long userId = RequestContext.get().getCurrUserId();
        List<Long> ids = new ArrayList<>();
        List<String> idTypes = new ArrayList<>();
        for (String type : types) {
            for (DynamicObject statement : QueryServiceHelper.query("bos_privacystatement", "id", new QFilter("type", "=", type).toArray(), "id")) {
                long id = statement.getLong("id");
                QFilter signed = new QFilter("user", "=", userId).and("statement", "=", id);
                if (!QueryServiceHelper.exists("bos_privacysign", signed.toArray())) {
                    ids.add(id);
                    idTypes.add(type);
                }
            }
        }
        Map<String, Object> result = new HashMap<>();
        if (!ids.isEmpty()) {
            result.put("formId", SIGN_FORM);
            result.put("privacyIdList", ids);
            result.put("privacyTypeList", idTypes);
        }
        return result;
    }
}
