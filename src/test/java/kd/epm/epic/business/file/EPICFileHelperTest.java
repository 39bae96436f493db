/*
 * Tests how EPICFileHelper uploads files to the temp cache or the attachment store and builds
 * links that carry the current session's CSRF ticket and access token. Before each test, login
 * gives the thread a RequestContext with global session id S1, and session() can swap in another
 * id partway through a test. Each upload is checked twice: once by the shape of the returned link,
 * and once by reading the bytes back through the same cache or file service.
 */
package kd.epm.epic.business.file;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.session.SessionManager;
import kd.bos.url.UrlService;
import stubs.remote.AgentServer;

class EPICFileHelperTest {

    static {
        // the host web (epic.host.url) is the base of the links that the files are handed out under
        AgentServer.start();
    }

    /**
     * The attachment folder that uploadSaveFile is expected to use for form epic_chat and id 42.
     * The expected URLs are built as this folder plus the file name.
     */
    private static final String DIR = "tenant/account/epic/epic_chat/42/";

    private static String text(InputStream in) throws IOException {
        return IOUtils.toString(in, UTF_8);
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(UTF_8));
    }

    /**
     * Replaces the thread's RequestContext, so every later helper call and SessionManager lookup
     * sees this id. An empty id is used below to check links with no session.
     */
    private static void session(String id) {
        RequestContext ctx = new RequestContext();
        ctx.setGlobalSessionId(id);
        RequestContext.set(ctx);
    }

    @BeforeEach
    void login() {
        session("S1");
    }

    @Test
    void tempUploadReadsBackWithToken() throws IOException {
        Map<String, Object> ok = EPICFileHelper.uploadTempFile("a.txt", b64("hello"));
        assertEquals(true, ok.get("status"));
        String url = (String) ok.get("data");
        // Only the part after the last '&' is compared, so the access token must be the final
        // query parameter.
        assertEquals("&access_token=S1", url.substring(url.lastIndexOf('&')));
        assertEquals("hello", text(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)));
        // With the last argument false, this overload returns a plain link with no access_token at
        // all.
        String plain = EPICFileHelper.uploadTempFile("x".getBytes(UTF_8), "b.txt", false);
        assertEquals(-1, plain.indexOf("access_token"));

        // Bad base64 does not throw here. The map comes back with status false and a message
        // instead.
        Map<String, Object> bad = EPICFileHelper.uploadTempFile("a.txt", "not*base64");
        assertEquals(false, bad.get("status"));
        assertEquals("file upload failed", bad.get("message"));
        // Empty file data is reported with its own message, different from the one for undecodable
        // data.
        assertEquals("fileData Requested", EPICFileHelper.uploadTempFile("a.txt", "").get("message"));
    }

    @Test
    void attachmentUploadGivesUrlWithTicketAndToken() throws IOException {
        // The ticket value comes from the session id, so the expected strings change when the
        // session does.
        String ticket = "kd_cs_ticket=" + SessionManager.getCSRFTokenValue("S1");
        String auth = ticket + "&access_token=S1";
        Map<String, Object> saved = EPICFileHelper.uploadSaveFile("r.txt", "base64", b64("report"), "epic_chat", "42", false, true);
        assertEquals(DIR + "r.txt?" + auth, saved.get("data"));
        // With the last flag false, the CSRF ticket stays in the link but the access token is
        // dropped.
        assertEquals(DIR + "r.txt?" + ticket, EPICFileHelper.uploadSaveFile("r.txt", "base64", b64("report"), "epic_chat", "42", false, false).get("data"));
        assertEquals("report", text(FileServiceFactory.getAttachmentFileService().getInputStream(DIR + "r.txt")));

        String temp = EPICFileHelper.uploadTempFile("copy".getBytes(UTF_8), "c.txt", true);
        // Type "url" copies the content behind a temp link into the attachment folder. With the
        // sixth flag true, the result is UrlService's full URL with the ticket and token joined on
        // by '&' rather than '?'.
        Map<String, Object> full = EPICFileHelper.uploadSaveFile("c.txt", "url", temp, "epic_chat", "42", true, true);
        assertEquals(UrlService.getAttachmentFullUrl(DIR + "c.txt") + "&" + auth, full.get("data"));
        assertEquals("copy", text(FileServiceFactory.getAttachmentFileService().getInputStream(DIR + "c.txt")));

        // Unlike uploadTempFile, uploadSaveFile throws KDBizException on undecodable base64
        // instead of returning a status map.
        assertThrows(KDBizException.class, () -> EPICFileHelper.uploadSaveFile("d.txt", "base64", "%%", "epic_chat", "42", false, true));
    }

    @Test
    void refreshedUrlCarriesTheCurrentSession() {
        // This link is built while the session is still S1.
        String old = EPICFileHelper.addToken(EPICFileHelper.addTicket("f/a.txt"), true);
        session("S2");
        String auth = "kd_cs_ticket=" + SessionManager.getCSRFTokenValue("S2") + "&access_token=S2";
        // refreshUrlToken removes S1's ticket and token and puts S2's in their place rather than
        // adding a second pair. A bare path gets both added.
        assertEquals("f/a.txt?" + auth, EPICFileHelper.refreshUrlToken(old));
        assertEquals("f/b.txt?" + auth, EPICFileHelper.refreshUrlToken("f/b.txt"));
        // With an empty session id, addTicket and addToken leave the path as it is, and a null
        // path becomes an empty string.
        session("");
        assertEquals("f/a.txt", EPICFileHelper.addToken(EPICFileHelper.addTicket("f/a.txt"), true));
        assertEquals("", EPICFileHelper.addToken(null, true));
    }
}
