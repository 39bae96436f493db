// Stand-in for the base module's parameter setting service: JSON parameters read like the app parameters.
package kd.epm.epbs.business.paramsetting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class ParamSettingServiceHelper {

    /** The parameter's JSON object, or null when unset or blank; the model id is not used. */
    public static JSONObject getJSON(long modelId, String number) {
        String text = EpicParamEnumHelper.read(number);
        return text == null || text.trim().isEmpty() ? null : JSON.parseObject(text);
    }
}
