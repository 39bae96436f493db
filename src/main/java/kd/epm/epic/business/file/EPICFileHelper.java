/*
 * Uploads files from bytes, Base64 text or cached temp URLs, either to the temp file cache or to
 * attachment storage, and decorates the returned URLs with a ticket and an access token. The
 * Base64 variants decode the text and hand the bytes to the stream-based temp upload.
 * uploadSaveFile instead writes to attachment storage under a path built from tenant, account,
 * form and record ids. addTicket, addToken and refreshUrlToken all read the current request's
 * global session id, so they need a RequestContext.
 */
package kd.epm.epic.business.file;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SessionManager;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.bos.util.StringUtils;

public class EPICFileHelper {

	private static final Log log = LogFactory.getLog(EPICFileHelper.class);

	/**
	 * 1 × 24 × 60 × 60 = 86400 seconds, so temp files expire after one day.
	 */
	public static final int FILE_TIMEOUT_SECONDS = 1 * 24 * 60 * 60; //超时1天
	public static final char URL_JOIN = '?';
	public static final char URL_PRAMA_JOIN = '&';



	/**
	 * Copies the stream in 4096-byte chunks until read returns -1. The caller keeps ownership of
	 * the stream and must close it.
	 */
	private static byte[] convertToByte(InputStream inputStream) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		int nRead;
		byte[] data = new byte[4096];

		while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
			buffer.write(data, 0, nRead);
		}

		return buffer.toByteArray();
	}

	/**
	 * Any cache failure is logged with its message only and rethrown as a KDBizException that
	 * carries a localized message.
	 */
	protected static String uploadTempFile(InputStream in, String fileName) {

		String newUrl = "";

		try {
			TempFileCache cache = CacheFactory.getCommonCacheFactory()
					.getTempFileCache();
			newUrl = cache.saveAsFullUrl(fileName, in, FILE_TIMEOUT_SECONDS);
		} catch (Exception ex) {
			log.info("EPICFileHelper uploadTempFile InputStream fail:"+ex.getMessage());
			throw new KDBizException(ResManager.loadKDString("临时文件上传失败。","EPICFileHelper_1","epm-epic-business", new Object[0]));
		}
		return newUrl;
	}

	public static String uploadTempFile(byte[] fileBytes, String fileName,boolean addToken) {

		String newUrl="";
		try {
			InputStream in = new ByteArrayInputStream(fileBytes);
			try {
				newUrl = uploadTempFile(in,fileName);
			} finally {
				if (in != null)
					in.close();
			}
		} catch (Exception ex) {
			log.info("EPICFileHelper uploadTempFile fileBytes fail:"+ex.getMessage());
			throw new KDBizException(ResManager.loadKDString("临时文件上传失败。","EPICFileHelper_1","epm-epic-business", new Object[0]));
		}
		return addToken(newUrl,addToken);
	}

	/**
	 * Empty or null input returns an empty string. The token is joined with "&", so the URL is
	 * expected to already have a query part.
	 */
	public static String addToken(String url,boolean addToken){
		if (StringUtils.isEmpty(url)) {
			return "";
		}
		if(addToken && StringUtils.isNotEmpty(RequestContext.get().getGlobalSessionId())) {
			url += "&access_token=" + RequestContext.get().getGlobalSessionId();
		}
		return url;
	}

	public static String uploadTempFile(String fileData, String fileName,boolean addToken) {
		// Malformed Base64 throws IllegalArgumentException before any upload is attempted.
		byte[] fileBytes = Base64.getDecoder().decode(fileData);
		return uploadTempFile(fileBytes, fileName,addToken);
	}
	/**
	 * Reports problems through the map instead of throwing: "status" stays false and "message"
	 * explains the failure, while a successful upload returns the tokened URL under "data".
	 */
	public static Map<String,Object> uploadTempFile(String fileName,String fileData) {
		Map<String,Object> result = new HashMap<>();
		result.put("status",false);

		try {

			if(fileName==null||fileName.isEmpty()){
				result.put("message", "fileName Requested");
				return result;
			}
			if(fileData==null||fileData.isEmpty()){
				result.put("message", "fileData Requested");
				return result;
			}

			String fileUrl = uploadTempFile(fileData, fileName,true);
			// the url carries the session token, so it is not logged
			log.info("EPICFileHelper uploadTempFile success, fileName="+fileName);
			result.put("status",true);
			result.put("data",fileUrl);
		} catch (Exception ex) {
			log.error("EPICFileHelper uploadTempFile file upload failed", ex);
			result.put("message", "file upload failed");
		}
		return result;
	}

	public static String getAttachmentFileName(String formId,String pkId,String fileName){
		String tenantId = RequestContext.get().getTenantId();
		String accountId = RequestContext.get().getAccountId();
		return FileNameUtils.getAttachmentFileName(tenantId, accountId, "epic", formId, pkId, fileName);

	}

	/**
	 * When fileType is "url", fileData is treated as a temp cache key and copied into memory; any
	 * other fileType is treated as Base64 content. Missing arguments return status false, but
	 * upload errors throw.
	 */
	public static Map<String,Object> uploadSaveFile(String fileName,String fileType,String fileData, String formId,String pkId,boolean isFullUrl,boolean addToken) {

		Map<String,Object> result = new HashMap<>();
		result.put("status",false);

		try {
			if(fileName==null||fileName.isEmpty()){
				result.put("message", "fileName Requested");
				return result;
			}
			if(fileData==null||fileData.isEmpty()){
				result.put("message", "fileData Requested");
				return result;
			}
			String path = getAttachmentFileName(formId,pkId,fileName);
			InputStream stream;
			if ("url".equalsIgnoreCase(fileType)){
				TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
				// The cached stream is closed once its bytes are copied into memory, so later
				// steps depend only on the byte-array stream.
				try (InputStream cached = cache.getInputStream(fileData)) {
					stream = new ByteArrayInputStream(convertToByte(cached));
				}
			} else {
				byte[] fileBytes = Base64.getDecoder().decode(fileData);
				stream = new ByteArrayInputStream(fileBytes);
			}
			FileService service = FileServiceFactory.getAttachmentFileService();
			FileItem fileItem = new FileItem(fileName, path, stream);
			fileItem.setCreateNewFileWhenExists(false);
			String fileUrl = service.upload(fileItem);
			try {
				stream.close();
			}catch (IOException ex){
				log.info(ex.getMessage());
			}

			if(isFullUrl && StringUtils.isNotEmpty(fileUrl)) {
				fileUrl = UrlService.getAttachmentFullUrl(fileUrl);
			}
			// The ticket is added first because addTicket picks "?" or "&" itself. addToken always
			// uses "&", and both need the same session id, so the query part exists by the time
			// the token is added.
			fileUrl = addTicket(fileUrl);
			fileUrl = addToken(fileUrl,addToken);
			log.info("EPICFileHelper uploadSaveFile success",fileName,fileUrl);
			result.put("status",true);
			result.put("data",fileUrl);
		}catch(KDBizException kdBizException){
			throw kdBizException;
		} catch (Exception ex) {
			log.error("EPICFileHelper uploadSaveFile file upload failed",ex);
			throw new KDBizException("file upload failed");
		}
		return result;
	}
	/**
	 * Joins with "&" only when "?" appears after the first character. For example, "a/b" becomes
	 * "a/b?kd_cs_ticket=…" and "a?x=1" gets "&kd_cs_ticket=…".
	 */
	public static String addTicket(String tempUrl){
		if (StringUtils.isEmpty(tempUrl)) {
			return tempUrl;
		}
		if(StringUtils.isNotEmpty(RequestContext.get().getGlobalSessionId())) {
			char join = URL_JOIN;
			if (tempUrl.indexOf(URL_JOIN) > 0) {
				join = URL_PRAMA_JOIN;
			}
			tempUrl += join + "kd_cs_ticket=" + getTicket();
		}
		return tempUrl;
	}

	// 更新临时URL的token（ticket和access_token）
	public static String refreshUrlToken(String url){
		if (StringUtils.isEmpty(url)) {
			return "";
		}
		// 更新ticket
		String ticket = getTicket();
		if(url.contains("kd_cs_ticket=")) {
			// 替换现有的ticket值
			url = url.replaceAll("kd_cs_ticket=[^&]*", "kd_cs_ticket=" + ticket);
		} else {
			// 添加ticket参数
			url += (url.indexOf('?') > 0 ? '&' : '?') + "kd_cs_ticket=" + ticket;
		}
		String token = RequestContext.get().getGlobalSessionId();
		if (StringUtils.isNotEmpty(token)){
			if(url.contains("access_token=")) {
				// 替换现有的access_token值
				url = url.replaceAll("access_token=[^&]*", "access_token=" + token);
			} else {
				// 添加access_token参数
				url += "&access_token=" + token;
			}
		}
		return url;
	}

	/**
	 * Derives the CSRF token value from the current global session id.
	 */
	public static String getTicket(){
		return SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
	}

}
