/*
 * Exercises the diagnosis helpers against the sample store and a locally started agent server.
 * Chat-history sessions are saved, listed, paged, searched, read back in detail and deleted.
 * Documents and images are fetched from the server and come back as base64 text of gzip data, and
 * the server-side access-token exchange is checked. The privacy-statement sign form and agreement
 * text are also covered. Each test starts from an emptied store, while the one server instance
 * belongs to the class.
 */
package kd.epm.epic.business.diagnosis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epic.business.SampleStore;
import kd.epm.epic.business.diagnosis.agentsse.ViewDocumentHelper;
import kd.epm.epic.business.diagnosis.helper.ChatHistoryWfHelper;
import kd.epm.epic.business.diagnosis.helper.WorkflowDialogueHelper;
import kd.epm.epic.business.diagnosis.privacy.PrivacyAgreementSignProvider;
import kd.epm.epic.business.diagnosis.privacy.PrivacyInfoHelper;
import kd.epm.epic.common.diagnosis.cache.SSECache;
import kd.epm.epic.common.diagnosis.dto.token.AccessTokenDTO;
import stubs.remote.AgentServer;
import stubs.remote.IPrivacyStatementService;

/** Chat history, documents and access token, privacy. */
class DiagnosisHelpersTest {

    /**
     * Started once when the class loads and shared by every test here, so the documents, images
     * and apps each test registers live on the same server.
     */
    private static final AgentServer SERVER = AgentServer.start();

    @BeforeEach
    void setUp() {
        SampleStore.reset();
    }

    /**
     * Builds one session as a user question row followed by a robot answer row, both under the
     * given number and a run id derived from it. When daysAgo is positive the header row is
     * reloaded and its operatetime moved back that many days, which lets the list tests check age
     * filtering and date formatting; with 0 the header keeps the time it was saved.
     */
    private static void session(String number, String question, int daysAgo) {
        ChatHistoryWfHelper.saveUserChatHistory(number, question, Collections.emptyList(), "1", number + "-run");
        ChatHistoryWfHelper.saveRobotHistory(number, "[{\"type\":\"markdown\",\"content\":\"答\"}]", "4", number + "-run");
        if (daysAgo > 0) {
            DynamicObject header = BusinessDataServiceHelper.loadSingle("epic_chathistorywf", new QFilter("number", "=", number).toArray());
            header.set("operatetime", DateUtils.addDays(new Date(), -daysAgo));
            SaveServiceHelper.save(new DynamicObject[]{header});
        }
    }

    @Test
    void historyListsTablesDetailsAndDeletes() {
        session("h1", "收入分析", 0);
        session("h2", "成本分析", 3);
        session("h3", "收入预测", 40);
        // Session h4 is saved while user 2 is current, and the context is set back to null
        // afterwards, so user 1's lists below must not contain it.
        RequestContext other = new RequestContext();
        other.setCurrUserId(2L);
        RequestContext.set(other);
        session("h4", "收入对比", 0);
        RequestContext.set(null);

        // Only h1 and h2 come back, newest first: h3 is 40 days old and h4 belongs to another
        // user.
        List<Map<String, Object>> list = ChatHistoryWfHelper.queryHistory(1, 10, null);
        assertEquals(Arrays.asList("h1", "h2"), Arrays.asList(list.get(0).get("number"), list.get(1).get("number")));
        // A session saved moments ago gets a relative minutes label, while the three-day-old one
        // shows month and day only.
        assertEquals("1分钟前", list.get(0).get("modifytime"));
        assertEquals(new SimpleDateFormat("M月d日").format(DateUtils.addDays(new Date(), -3)), list.get(1).get("modifytime"));
        // The keyword matches the questions of h1, h3 and h4, yet only one row returns, because h3
        // is outside the age window and h4 is another user's.
        assertEquals(1, ChatHistoryWfHelper.queryHistory(1, 10, "收入").size());
        // Page 2 with page size 1 holds just the second of the two recent sessions.
        assertEquals(1, ChatHistoryWfHelper.queryHistory(2, 1, null).size());

        // Unlike queryHistory, this table view counts all three of user 1's sessions, including
        // the 40-day one, so total is 3 and page 2 of size 2 holds only h3. Its modifytime is
        // expected to carry today's date even though operatetime was moved back.
        Map<String, Object> data = (Map<String, Object>) ChatHistoryWfHelper.query(2, 2, 1L, null).toMap().get("data");
        assertEquals(3, data.get("total"));
        assertEquals("历史会话", data.get("title"));
        Map<String, Object> row = ((List<Map<String, Object>>) data.get("rows")).get(0);
        assertEquals("h3", row.get("id"));
        assertTrue(((String) row.get("modifytime")).matches(new SimpleDateFormat("yyyy-M-d").format(new Date()) + " \\d{1,2}:\\d{2}:\\d{2}"));
        assertEquals(3, ((List<?>) data.get("columns")).size());

        // The detail lists the user turn and then the robot turn, which points to the user entry
        // through parentId and has seq 2.
        List<Map<String, Object>> detail = ChatHistoryWfHelper.queryChatHistory("h1");
        assertEquals(2, detail.size());
        assertEquals("user", detail.get(0).get("type"));
        assertEquals("收入分析", ((JSONArray) detail.get(0).get("msg")).getJSONObject(0).getString("content"));
        assertEquals(detail.get(0).get("id"), detail.get(1).get("parentId"));
        assertEquals(2, detail.get(1).get("seq"));

        // Deletion reports true only while the session exists; a second delete returns false and
        // the detail list is empty.
        assertTrue(ChatHistoryWfHelper.deleteHistory("h1"));
        assertFalse(ChatHistoryWfHelper.deleteHistory("h1"));
        assertTrue(ChatHistoryWfHelper.queryChatHistory("h1").isEmpty());
    }

    @Test
    void documentsImagesAndAccessTokenComeFromTheServers() throws IOException {
        // The document path contains a space and a slash, so the test also checks that such keys
        // reach the server unchanged.
        byte[] doc = "季度报告".getBytes(StandardCharsets.UTF_8);
        SERVER.putDocument("ds1", "doc 1/a", doc);
        SERVER.putImage("img1", new byte[]{1, 2, 3});

        // The content type follows the given file name's extension, here .pdf to application/pdf.
        Map<String, Object> result = ViewDocumentHelper.getDocumentV3("ds1", "doc 1/a", "报告.pdf");
        assertEquals(true, result.get("status"));
        Map<String, Object> file = (Map<String, Object>) result.get("data");
        assertEquals("application/pdf", file.get("contentType"));
        assertArrayEquals(doc, gunzip((String) file.get("fileData")));
        // Images are typed image/jpeg and marked as not downloadable.
        file = (Map<String, Object>) ViewDocumentHelper.getImageV3("img1").get("data");
        assertEquals("image/jpeg", file.get("contentType"));
        assertEquals(false, file.get("download"));
        assertArrayEquals(new byte[]{1, 2, 3}, gunzip((String) file.get("fileData")));
        // An unknown path and a ".." path both give status false instead of throwing.
        assertEquals(false, ViewDocumentHelper.getDocumentV3("ds1", "nothing", "x.pdf").get("status"));
        assertEquals(false, ViewDocumentHelper.getDocumentV3("ds1", "..", "x.pdf").get("status"));

        // User 1 needs a stored phone because the server issues the token for that phone, as
        // userOf confirms.
        DynamicObject user = new DynamicObject("bos_user");
        user.set("id", 1L);
        user.set("phone", "13800000000");
        SaveServiceHelper.save(new DynamicObject[]{user});
        // While the app is registered with a different secret the token request throws;
        // registering it again with the second secret lets it succeed.
        SERVER.addApp("epic", "another-secret");
        assertThrows(RuntimeException.class, WorkflowDialogueHelper::getSSEAccessToken);
        SERVER.addApp("epic", "epic-local");
        AccessTokenDTO token = WorkflowDialogueHelper.getSSEAccessToken();
        assertEquals("13800000000", SERVER.userOf(token.getAccess_token()));
        // The token is also cached under a key that ends with the current user's id, 1.
        assertEquals(token.getAccess_token(), SSECache.getSseCache("user_TOKEN_key_1"));
    }

    /**
     * Reverses the fileData encoding: base64-decodes the text, then reads the whole gzip stream
     * into bytes.
     */
    private static byte[] gunzip(String base64) throws IOException {
        return IOUtils.toByteArray(new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64))));
    }

    @Test
    void unsignedUserIsShownTheSignFormAndTheAgreementIsFilled() {
        // Statements of types 3 and 4 both exist, yet the sign form below offers only id 11 of
        // type 3.
        DynamicObject privacy = new DynamicObject("bos_privacystatement");
        privacy.set("id", 11L);
        privacy.set("type", "3");
        DynamicObject terms = new DynamicObject("bos_privacystatement");
        terms.set("id", 12L);
        terms.set("type", "4");
        SaveServiceHelper.save(new DynamicObject[]{privacy, terms});

        PrivacyAgreementSignProvider provider = PrivacyAgreementSignProvider.builder().build();
        assertTrue(provider.needSign());
        List<FormShowParameter> shown = new ArrayList<>();
        // The provider hands its form to the given consumer instead of opening it, so the list
        // captures it for inspection.
        provider.showSignPage(shown::add, "PrivacyPlugin");
        FormShowParameter form = shown.get(0);
        assertEquals(IPrivacyStatementService.SIGN_FORM, form.getFormId());
        assertEquals(Collections.singletonList(11L), form.getCustomParam("privacyIds"));
        assertEquals(Collections.singletonList("3"), form.getCustomParam("privacyTypes"));
        assertEquals(ShowType.Modal, form.getOpenStyle().getShowType());
        assertEquals("privacySign", form.getCloseCallBack().getActionId());

        // Once user 1 has signed statement 11, a freshly built provider no longer asks for a
        // signature, although statement 12 stays unsigned.
        DynamicObject signature = new DynamicObject("bos_privacysign");
        signature.set("user", 1L);
        signature.set("statement", 11L);
        SaveServiceHelper.save(new DynamicObject[]{signature});
        assertFalse(PrivacyAgreementSignProvider.builder().build().needSign());

        assertEquals("使用智能分析助手前，请阅读《隐私政策》。\n如有疑问，请联系privacy@example.com。", PrivacyInfoHelper.getPrivacyAgreement());
    }
}
