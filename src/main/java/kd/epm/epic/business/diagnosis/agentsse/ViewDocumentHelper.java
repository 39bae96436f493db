/*
 * Downloads knowledge-base documents and images from the agent service over HTTP, using a base URL
 * read from parameter settings and ids encoded as single path segments by encodePathSegment. The
 * V3 methods report failures as a map with status false and a localized message. On success they
 * pass the body to buildResponse, which gzips it, Base64-encodes it and wraps it in a fixed
 * response structure. getDocument and getImage return a JSONObject holding the raw bytes and
 * rethrow I/O errors. Each call opens and closes its own HTTP client, and the classes share no
 * mutable state.
 */
package kd.epm.epic.business.diagnosis.agentsse;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.paramsetting.EpicParamEnumHelper;
import kd.epm.epbs.common.enums.EpicParamEnum;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class ViewDocumentHelper {

    private static final Log log = LogFactory.getLog(ViewDocumentHelper.class);

    /**
     * Computed once, when the class is initialized, so a later change to the agent URL parameter
     * is not seen until the class is loaded again; BASE_URL appends "/api" to it.
     */
    private static final String URL = EpicParamEnumHelper.getValue(EpicParamEnum.EPIC_PARAMS.getNumber(), EpicParamEnum.AGENT_URL.getNumber());
    private static final String BASE_URL = URL + "/api";

    /**
     * 获取文档（V3 版本，返回 gzip 压缩的 Base64）
     *
     * @param dataSetId  知识库ID
     * @param documentId 文档ID
     * @param filename   文件名（用于推断 Content-Type）
     * @return Map 包含 status, data(contentType, download, fileData, fileName), errorCode, message
     */
    public static Map<String, Object> getDocumentV3(String dataSetId, String documentId, String filename) {
        // This map is returned only on failure paths, and each of them sets status to false. A
        // successful download returns the separate map built by buildResponse.
        HashMap<String, Object> result = new HashMap<>();
        result.put("status", true);

        // Missing ids are rejected here, before encoding, with a specific "cannot be empty"
        // message.
        if (StringUtils.isEmpty(dataSetId) || StringUtils.isEmpty(documentId)) {
            result.put("status", false);
            result.put("message", ResManager.loadKDString("知识库id和文档id不能为空。","ViewDocumentHelper_3", "epm-epic-business", new Object[0]));
            return result;
        }

        String encodedDataSetId = encodePathSegment(dataSetId);
        String encodedDocumentId = encodePathSegment(documentId);
        // A null here means the id was "." or ".." or could not be encoded, so no request is sent
        // and the caller sees "not found".
        if (encodedDataSetId == null || encodedDocumentId == null) {
            result.put("status", false);
            result.put("message", ResManager.loadKDString("文档未找到。","ViewDocumentHelper_4", "epm-epic-business", new Object[0]));
            return result;
        }

        // For example, dataSetId "kb 1" and documentId "a/b" give BASE_URL +
        // "/downloaddoc/kb%201/a%2Fb", so a slash inside an id cannot add path levels.
        String url = BASE_URL + "/downloaddoc/" + encodedDataSetId + "/" + encodedDocumentId;

        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpGet httpGet = new HttpGet(url);

            // 添加 X-Account-Id 请求头
            httpGet.setHeader("X-Account-Id", RequestContext.get().getAccountId());

            try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
                int statusCode = response.getStatusLine().getStatusCode();
                // Any status other than exactly 200, including other 2xx codes, is reported as not
                // found.
                if (statusCode != 200) {
                    result.put("status", false);
                    result.put("message", ResManager.loadKDString("文档未找到。","ViewDocumentHelper_4", "epm-epic-business", new Object[0]));
                    log.error("ViewDocumentHelper getDocument error statusCode ", statusCode);
                    return result;
                }
                // The whole body is held in memory and then compressed and encoded, so large files
                // cost several copies. The content type comes from the caller's filename, not from
                // the response headers.
                byte[] fileData = EntityUtils.toByteArray(response.getEntity());
                String contentType = guessContentType(filename);
                return buildResponse(fileData, contentType, filename, true);
            } catch (IOException e) {
                result.put("status", false);
                result.put("message", ResManager.loadKDString("文档未找到。","ViewDocumentHelper_4", "epm-epic-business", new Object[0]));
                log.error("ViewDocumentHelper getDocument error ", e.getMessage());
            }
        } catch (IOException e) {
            result.put("status", false);
            result.put("message", ResManager.loadKDString("请求文档服务异常。","ViewDocumentHelper_5", "epm-epic-business", new Object[0]));
            log.error("ViewDocumentHelper getDocumentV3 error ", e.getMessage());
        }
        return result;
    }

    /**
     * 获取图片（V3 版本，返回 gzip 压缩的 Base64）
     *
     * @param imageId 图片ID
     * @return Map 包含 status, data(contentType, download, fileData, fileName), errorCode, message
     */
    public static Map<String, Object> getImageV3(String imageId) {
        HashMap<String, Object> result = new HashMap<>();
        // Follows the same flow as getDocumentV3, but with a single image id and image-specific
        // messages.
        result.put("status", true);

        if (StringUtils.isEmpty(imageId)) {
            result.put("status", false);
            result.put("message", ResManager.loadKDString("图片id不能为空。","ViewDocumentHelper_6", "epm-epic-business", new Object[0]));
            return result;
        }

        String encodedImageId = encodePathSegment(imageId);
        if (encodedImageId == null) {
            result.put("status", false);
            result.put("message", ResManager.loadKDString("图片未找到。","ViewDocumentHelper_1", "epm-epic-business", new Object[0]));
            return result;
        }

        // For example, imageId "img 7" gives BASE_URL + "/downloadimg/img%207".
        String url = BASE_URL + "/downloadimg/" + encodedImageId;

        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpGet httpGet = new HttpGet(url);

            // 添加 X-Account-Id 请求头
            httpGet.setHeader("X-Account-Id", RequestContext.get().getAccountId());

            try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != 200) {
                    result.put("status", false);
                    result.put("message", ResManager.loadKDString("图片未找到。","ViewDocumentHelper_1", "epm-epic-business", new Object[0]));
                    log.error("ViewDocumentHelper getImage error statusCode ", statusCode);
                    return result;
                }
                byte[] fileData = EntityUtils.toByteArray(response.getEntity());
                // The type is always image/jpeg, whatever the bytes are. Download is false and the
                // image id stands in as the file name.
                String contentType = "image/jpeg";
                return buildResponse(fileData, contentType, imageId, false);
            } catch (IOException e) {
                result.put("status", false);
                result.put("message", ResManager.loadKDString("图片未找到。","ViewDocumentHelper_1", "epm-epic-business", new Object[0]));
                log.error("ViewDocumentHelper getImage error ", e.getMessage());
            }
        } catch (IOException e) {
            result.put("status", false);
            result.put("message", ResManager.loadKDString("请求图片服务异常。","ViewDocumentHelper_2", "epm-epic-business", new Object[0]));
            log.error("ViewDocumentHelper getImageV3 error ", e.getMessage());
        }
        return result;
    }

    /**
     * 构建 V3 响应结构
     */
    private static Map<String, Object> buildResponse(byte[] bytes, String contentType, String fileName, boolean download) {
        // If compression fails, gzipCompress returns an empty array, and the result still carries
        // status true with empty file data.
        byte[] dataBytes = gzipCompress(bytes);
        String fileDataBase64 = Base64.getEncoder().encodeToString(dataBytes);

        // LinkedHashMap keeps insertion order, so the serialized data lists contentType, download,
        // fileData and fileName in that order.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("contentType", contentType);
        data.put("download", download);
        data.put("fileData", fileDataBase64);
        data.put("fileName", fileName);

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("data", data);
        // On success, errorCode is the string "0" and message is present with a null value rather
        // than absent.
        result.put("errorCode", "0");
        result.put("message", null);
        result.put("status", true);

        return result;
    }

    /**
     * gzip 压缩 byte 数组
     */
    private static byte[] gzipCompress(byte[] data) {
        // The buffer starts at the input length, which is usually at least the compressed size.
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
             GZIPOutputStream gzip = new GZIPOutputStream(bos)) {
            gzip.write(data);
            // finish() writes the gzip trailer before the buffer is read. Without it, toByteArray
            // would run before close and return an incomplete stream.
            gzip.finish();
            return bos.toByteArray();
        } catch (IOException e) {
            log.error("ViewDocumentHelper gzip compress error", e.getMessage());
            return new byte[0];
        }
    }

    /**
     * 将 id 编码为单个 URL 路径段，无法作为路径段时返回 null
     */
    private static String encodePathSegment(String segment) {
        // URLEncoder leaves dots unchanged, so "." or ".." would reach the URL as a current- or
        // parent-directory segment. They are refused here, together with null.
        if (segment == null || ".".equals(segment) || "..".equals(segment)) {
            return null;
        }
        try {
            // URLEncoder does form encoding, which turns a space into "+". A literal "+" is first
            // encoded as "%2B", so this replace only rewrites spaces: "a b+c" becomes "a+b%2Bc"
            // and then "a%20b%2Bc".
            return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            log.error("ViewDocumentHelper encode path segment error", e.getMessage());
            return null;
        }
    }

    /**
     * 根据文件名推断 Content-Type
     */
    private static String guessContentType(String filename) {
        // With no filename, the generic binary type is used.
        if (filename == null) {
            return "application/octet-stream";
        }
        // Matching is on the lower-cased suffix, so "Report.PDF" gives application/pdf. ".doc"
        // cannot match "x.docx", so the order of the checks does not matter.
        String lower = filename.toLowerCase();
        if (lower.endsWith(".pdf")) return "application/pdf";
        if (lower.endsWith(".doc")) return "application/msword";
        if (lower.endsWith(".docx")) return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        if (lower.endsWith(".xls")) return "application/vnd.ms-excel";
        if (lower.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    /**
     * 获取文档
     */
    public static JSONObject getDocument(String dataSetId, String documentId) throws IOException {
        // Returns an empty JSONObject when an id is rejected or the status is not 200, so callers
        // detect failure by the absence of "fileData". No X-Account-Id header is sent.
        JSONObject result = new JSONObject();
        String encodedDataSetId = encodePathSegment(dataSetId);
        String encodedDocumentId = encodePathSegment(documentId);
        if (encodedDataSetId == null || encodedDocumentId == null) {
            return result;
        }
        String url = BASE_URL + "/downloaddoc/" + encodedDataSetId + "/" + encodedDocumentId;
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpGet httpGet = new HttpGet(url);
            try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != 200) {
                    log.error("ViewDocumentHelper getDocument error statusCode ", statusCode);
                    return result;
                }
                byte[] fileData = EntityUtils.toByteArray(response.getEntity());
                // Stores the raw byte array, neither compressed nor Base64-encoded.
                result.put("fileData", fileData);
            } catch (IOException e) {
                log.error("ViewDocumentHelper getDocument error ", e.getMessage());
                // Unlike the V3 methods, I/O errors are logged and rethrown. An error from closing
                // the client also propagates, through the method's throws clause.
                throw e;
            }
        }
        return result;

    }


    /**
     * 获取图片
     */
    public static JSONObject getImage(String imageId) throws IOException {
        // Works like getDocument against the image endpoint: an empty object means the id was
        // rejected or the status was not 200, and I/O errors propagate.
        JSONObject result = new JSONObject();
        String encodedImageId = encodePathSegment(imageId);
        if (encodedImageId == null) {
            return result;
        }
        String url = BASE_URL + "/downloadimg/" + encodedImageId;
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpGet httpGet = new HttpGet(url);
            try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != 200) {
                    log.error("ViewDocumentHelper getImage error statusCode ", statusCode);
                    return result;
                }
                byte[] fileData = EntityUtils.toByteArray(response.getEntity());
                result.put("fileData", fileData);
            } catch (IOException e) {
                log.error("ViewDocumentHelper getImage error ", e.getMessage());
                throw e;
            }
        }
        return result;
    }
}
