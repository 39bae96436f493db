/*
 * Obtains an SSE access token for the current user through two HTTP calls to the tenant's own
 * domain. The first requests an app token with the EPIC app parameters and the tenant and account
 * ids. The second logs in with that app token and the user's phone number. The phone and the
 * resulting access token are cached per user in SSECache for 7200 seconds, and httpPost carries
 * both JSON requests.
 */
package kd.epm.epic.business.diagnosis.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.EpicParamEnumHelper;
import kd.epm.epbs.common.enums.EpicParamEnum;
import kd.epm.epic.common.diagnosis.cache.SSECache;
import kd.epm.epic.common.diagnosis.dto.token.AccessTokenDTO;
import kd.epm.epic.common.diagnosis.dto.token.ApiResponse;
import kd.epm.epic.common.diagnosis.dto.token.AppTokenDTO;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class WorkflowDialogueHelper {

    private static String getWebUrl() {
        return UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
    }

    /**
     * Throws when either call returns an empty body. Returns null without caching a token when the
     * login response carries no data.
     */
    public static AccessTokenDTO getSSEAccessToken() {
        String appId = EpicParamEnumHelper.getValue(EpicParamEnum.EPIC_APP_PARAMS.getNumber(), EpicParamEnum.APP_ID.getNumber());
        String appSecret = EpicParamEnumHelper.getValue(EpicParamEnum.EPIC_APP_PARAMS.getNumber(), EpicParamEnum.API_SECRET.getNumber());
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        // 封装请求参数
        Map<String, String> params = new HashMap<String, String>() {{
            put("appId", appId);
            put("appSecuret", appSecret);
            put("tenantId", tenantId);
            put("accountId", accountId);
        }};
        String appTokenInfo = httpPost(getWebUrl() + "/api/getAppToken.do", JSON.toJSONString(params));
        if (StringUtils.isEmpty(appTokenInfo)) {
            throw new RuntimeException("getAppToken fail");
        }
        // 获取token
        ApiResponse<AppTokenDTO> appTokenResponse = JSON.parseObject(appTokenInfo, new TypeReference<ApiResponse<AppTokenDTO>>() {
        }, new Feature[0]);

        long currUserId = RequestContext.get().getCurrUserId();
        // The phone number is read from bos_user by the current user id and sent as the login
        // user.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_user", "phone", new QFilter[]{new QFilter("id", "=", currUserId)});
        // 封装请求参数
        params = new HashMap<String, String>() {{
            put("user", dynamicObject.getString("phone"));
            // The phone is cached while the login parameters are built, before the login call is
            // made, so it is stored even when the login then fails.
            SSECache.setSseCache("user_phone_key_" + currUserId, dynamicObject.getString("phone"), 7200);
            //app_token
            put("apptoken", appTokenResponse.getData() == null ? "" : appTokenResponse.getData().getApp_token());
            put("logintype", "2");
            put("accountId", accountId);
        }};
        String accessTokenInfo = httpPost(getWebUrl() + "/api/login.do", JSON.toJSONString(params));
        if (StringUtils.isEmpty(accessTokenInfo)) {
            throw new RuntimeException("getAccessToken fail");
        }
        // 获取token
        ApiResponse<AccessTokenDTO> accessTokenResponse = JSON.parseObject(accessTokenInfo, new TypeReference<ApiResponse<AccessTokenDTO>>() {
        }, new Feature[0]);

        AccessTokenDTO accessTokenDTO = accessTokenResponse.getData();
        if (Objects.nonNull(accessTokenDTO)) {
            SSECache.setSseCache("user_TOKEN_key_" + currUserId, accessTokenDTO.getAccess_token(), 7200);
        }
        return accessTokenDTO;
    }

    // 发送POST请求方法
    private static String httpPost(String url, String json) {
        HttpPost request = new HttpPost(url);
        // 设置请求头
        request.setHeader("Content-Type", "application/json");
        // 设置请求体
        StringEntity entity = new StringEntity(json, "UTF-8");
        request.setEntity(entity);
        // 发送请求
        StringBuilder sb = new StringBuilder();
        // A new default client is created for each call and closed together with the response by
        // try-with-resources.
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             CloseableHttpResponse response = httpClient.execute(request)) {
            // 处理响应
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new RuntimeException("http fail");
            }
            HttpEntity res = response.getEntity();
            if (res != null) {
                try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(res.getContent()))) {
                    String line;
                    // Lines are joined without separators, so a multi-line body comes back as one
                    // line. The bytes are decoded with the platform default charset, since the
                    // reader is given none.
                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line);
                    }
                }
            }
        } catch (ClientProtocolException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }
}
