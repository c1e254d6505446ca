/*
 * Sends HTTP GET and POST requests through a new Apache HttpClient for each call, and returns the
 * body as a String, or as raw bytes for the octet-stream and PNG types. The public send methods
 * set per-instance mode flags. executeRequestWithHeaders then completes the URL, appends app
 * parameters, passes a text body through encodeRequestBody and calls performRequest, which builds
 * headers in prepareRequest, executes the request and retries once on a WML reply. The reply then
 * goes through checkResponseHeaders, is copied by copyStream and is unzipped by decodeResponse.
 * Cookies, the connect type and the upgrade flag are static and shared by all instances. The
 * request, the response and the response code are per-instance state that each call overwrites, so
 * one instance should serve one call at a time.
 */
package com.zalnolia.emp.net;

import android.content.Context;

import com.zalnolia.emp.render.EMPThreadPool;
import com.zalnolia.emp.security.Base64;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.EMPExceptionUtils;
import com.zalnolia.emp.tool.EMPTips;
import com.zalnolia.emp.tool.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;

public class HttpManager{

	/**
	 * The first constructor fills this from EMPConfig while it is still null; appendAppParams
	 * reads the config directly, not this field.
	 */
	@Deprecated
	public static String APPNAME = null;
	@Deprecated
	public static String OPLATFORM = null;


	public static final String POST= "POST";
	public static final String GET  = "GET";
	public static final String MIME_ARC = "application/octet-stream";
	public static final String MIME_PNG = "image/png";
	public static final String MIME_JSON = "application/json";
	public static final char MATCH = '"';
	private Context mContext;
	/**
	 * 是否使用gzip编码
	 */
	protected boolean mUseGzip = false;
	private HttpClient mHttpClient;
	protected HttpUriRequest mHttpRequest;
	protected HttpResponse mHttpResponse; //存放返回信息
	/**
	 * Static routing mode shared by every instance: 1 makes prepareRequest route through a fixed
	 * proxy on port 80, and any other value connects directly.
	 */
	private static int mConnectType = 0;
	/** 返回码，如果正常则为200 */
	public int mResponseCode;
	public static boolean mIsTimeout; // 标志是否超时
	/**
	 * Set true by checkResponseHeaders when the server signals an upgrade, and cleared by the next
	 * response that does not.
	 */
	public static boolean mIsAppUpgrading; // 标志是否正在app升级
	/** 当前连接网关地址是否可用 */
	public boolean mIsReachable;
	/** 是否是wml请求  */
	private boolean mIsWmlRequest = false;
	/**
	 * While non-null, it is sent on every request both as X-Emp-Cookie and as a Cookie header.
	 */
	public static String EMP_COOKIE;  // 请求时附带的emp cookie
	/**
	 * Holds the first set-cookie value of the latest accepted response and is sent back as a
	 * Cookie header on later requests from any instance.
	 */
	public static String COOKIE = null;

	/**
	 * Keeps the context for building the user agent, and fills the static APPNAME and OPLATFORM
	 * from EMPConfig the first time they are null.
	 */
	public HttpManager(Context cxt) {
		mContext = cxt;
		EMPConfig mConfig = EMPConfig.newInstance();
		if(APPNAME == null){
			APPNAME = mConfig.getAppName();
		}
		if(OPLATFORM == null){
			OPLATFORM = mConfig.getOPlatform();
		}
	}
	
	/**
	 * 获得返回的HttpResponse
	 * @return
	 */
	public HttpResponse getHttpResponse(){
		return mHttpResponse;
	}

	/**
	 * reset ConnectType
	 * @param connectType
	 */
	public static void setConnectType(int connectType){
		mConnectType = connectType;
	}

	/**
	 * A null body sends a GET with no content type or accept header; any other body is POSTed, and
	 * failures arrive already wrapped by executeRequestWithHeaders.
	 */
	public Object sendPostRequest(String uri, Object textPostBody, boolean useGzip, String contentType, String accept,EMPThreadPool.Task task) throws Exception{
		mIsWmlRequest = false;
		mUseGzip = useGzip;
		Object result = null;
		if(textPostBody == null){
			result = executeRequestWithHeaders(uri, null, GET, null, null,null,task);
		}else{
			result = executeRequestWithHeaders(uri, textPostBody, POST, contentType, accept,null,task);
		}
		return result;
	}

	/**
	 * Only a null body together with method GET gives a GET. Every other combination is POSTed, so
	 * a null body with method POST sends a POST with no entity; headerMap entries become extra
	 * request headers.
	 */
	public Object sendPostRequest(String uri, Object textPostBody, boolean useGzip, String method, String contentType, String accept,Map headerMap,EMPThreadPool.Task task) throws Exception{
		mIsWmlRequest = false;
		mUseGzip = useGzip;
		Object result = null;
		if(textPostBody == null && GET.equals(method)){
			result = executeRequestWithHeaders(uri, null, GET, null, null,headerMap,task);
		}else{
			result = executeRequestWithHeaders(uri, textPostBody, POST, contentType, accept,headerMap,task);
		}
		return result;
	}

	/**
	 * Same dispatch as the six-argument form but with no headers or cancel task; any exception is
	 * logged and swallowed, so the caller sees null.
	 */
	public Object sendPostRequest(String uri, String textPostBody, boolean useGzip, String contentType, String accept){
		mIsWmlRequest = false;
		mUseGzip = useGzip;
		Object resp = null;
		try {
			if(textPostBody == null){
				resp = executeRequest(uri, null, GET, null, null);
			}else{
				resp = executeRequest(uri, textPostBody, POST, contentType, accept);
			}
		}catch (Exception e) {
			Utils.printException(e);
		}
		return resp;
	}


	/**
	 * Marks the call as a WML request so that performRequest does not retry on a WML content type;
	 * the body is POSTed with the default form content type.
	 */
	public String sendPostRequestWML(String uri, String textPostBody, String accept,EMPThreadPool.Task task) throws Exception{
		mIsWmlRequest = true;
		String result = null;
		Object obj = executeRequestWithHeaders(uri, textPostBody, POST, null, accept,null,task);
		if(obj != null && obj instanceof String){
			result = (String) obj;
			// 返回内容中没有SIGN字段时再请求一次
			if(result != null && result.indexOf("name=\"SIGN\"") == -1){
				// A second POST of the same body; its String result replaces the first whether or
				// not it contains the field.
				obj = executeRequestWithHeaders(uri, textPostBody, POST, null, accept,null,task);
				if(obj != null && obj instanceof String)
					result = (String) obj;
			}
			// Reached only when the first result was a String; otherwise the flag stays true until
			// a send method resets it.
			mIsWmlRequest = false;
		}
		return result;
	}

	protected Object executeRequest(String uri, Object textPostBody, String method, String contentType, String accept) throws Exception{
		return executeRequestWithHeaders(uri, textPostBody, method, contentType, accept,null,null);
	}

	/**
	 * Returns a UTF-8 String, or the raw bytes when Content-Type is exactly
	 * application/octet-stream or image/png, or null when checkResponseHeaders rejects the reply.
	 * EMPException and its subclasses are logged and rethrown unchanged. Other exceptions become
	 * an EMPException with the generic HTTP tip, and Errors such as running out of memory become
	 * one with the system-resource tip.
	 */
	protected Object executeRequestWithHeaders(String uri, Object textPostBody, String method, String contentType, String accept,Map headerMap,EMPThreadPool.Task task) throws Exception{
		Object resp = null;
		try{
			// A task stopped before starting aborts with HttpCancelException; the same check
			// repeats before execution, during copying and after decoding.
			if(task != null && task.isStop()) throw new EMPExceptionUtils.HttpCancelException();
			// A URI that does not start with http is appended to the configured server URI as it
			// is, without inserting a slash.
			if(!uri.startsWith("http")){
				EMPConfig mConfig = EMPConfig.newInstance();
				String serverUri = mConfig.getServerUri();
				uri = serverUri.concat(uri);
			}
			EMPConfig mConfig = EMPConfig.newInstance();
			if(!mConfig.isUnitTest()){  //如果不是测试环境，可配置appName和oplatform，否则，不需要
				uri = appendAppParams(uri);
			}
			Utils.printLog("url-->", uri);
			//加密
			if(textPostBody instanceof String){
				// Only text bodies pass through the encodeRequestBody hook; byte arrays are sent
				// as given.
				textPostBody = encodeRequestBody(uri, (String)textPostBody);
			}
			performRequest(uri, textPostBody, method, contentType, accept,headerMap,task);
			if (mHttpResponse == null) return null;

			// False means the server announced an app upgrade; the caller gets null and can check
			// mIsAppUpgrading.
			if(!checkResponseHeaders()) return null;
			// Read response
			InputStream is = null;
			is = mHttpResponse.getEntity().getContent();

			// Copy data into buffer
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
			// A size of -1 reads until the end of the stream, whatever length is declared.
			copyStream(is, -1, bos,task);
			byte[] responseBuffer = bos.toByteArray();
			is.close();
			bos.close();
			// decode
			responseBuffer = decodeResponse(responseBuffer);
			String Content_Type =mHttpResponse.getFirstHeader("Content-Type").getValue();
			Utils.printLog("response Content-Type ---> ",Content_Type);
			if(Content_Type.equals(MIME_ARC)||Content_Type.equals(MIME_PNG)){
				resp = responseBuffer;
			}else{
				resp = new String(responseBuffer,"UTF-8");
			}
			// A cancel that arrives while the body is being read still discards the finished
			// result.
			if(task != null && task.isStop()) throw new EMPExceptionUtils.HttpCancelException();
		}catch(EMPExceptionUtils.EMPException ex){
			Utils.printException(ex);
			throw ex;
		}catch (Exception e) {
			Utils.printException(e);
			throw new EMPExceptionUtils.EMPException(EMPTips.getHttpException());
		}catch (Error e){
			Utils.printLog(null, e.toString());
			throw new EMPExceptionUtils.EMPException(EMPTips.getErrSystemRes());
		}finally{
			// Each call creates its own client, so its connection manager is shut down here on
			// every exit path, after the body has already been copied into memory.
			if(mHttpClient!=null){
				mHttpClient.getConnectionManager().shutdown();
			}
		}
		return resp;
	}


	/**
	 * Sends the request at most twice: when a non-WML call gets a reply whose Content-Type
	 * contains text/vnd.wap.wml or application/vnd.wap.wmlc, the request is rebuilt and sent
	 * again. On success, mHttpResponse and mResponseCode hold the last reply; any status other
	 * than 200 throws HttpResponseException at once.
	 */
	private void performRequest(String uri, Object postBody, String method, String contentType, String accept,Map headerMap,EMPThreadPool.Task task) throws EMPExceptionUtils.EMPException, Exception{
		String Content_Type = null;
		// prepareRequest may set a proxy on this client, so the client must exist before the loop.
		mHttpClient = NetUtils.getNewHttpClient();
		if(task != null && task.isStop()) throw new EMPExceptionUtils.HttpCancelException();
		for(int i = 2; i > 0; i--){
			// Rebuilt on each pass, so the retry starts from fresh headers and a fresh entity.
			prepareRequest(uri, postBody, method, contentType, accept,false);
			if(task != null && task.isStop()) throw new EMPExceptionUtils.HttpCancelException();
			if(headerMap!=null && headerMap.size()>0){
				// Null keys are skipped; keys and values must be Strings, or the casts throw
				// ClassCastException.
				for (Map.Entry entry : (Set<Map.Entry>) headerMap.entrySet()){
					String headerKey = (String) entry.getKey();
					if(headerKey==null) {continue;}
					String headerValue = (String) entry.getValue();
					mHttpRequest.addHeader(headerKey,headerValue);
				}
			}
			// A non-null body must come with method POST, because the request is cast to HttpPost;
			// a String is sent as UTF-8 bytes and anything else must be a byte array.
			if(postBody != null){
				byte[] pData = null;
				if(postBody instanceof String){
					pData = ((String)postBody).getBytes("UTF-8");
				}else{
					pData = (byte[]) postBody;
				}
				ByteArrayEntity be = new ByteArrayEntity(pData);
				((HttpPost)mHttpRequest).setEntity(be);
			}
			if(task != null && task.isStop()) throw new EMPExceptionUtils.HttpCancelException();
			mHttpResponse = mHttpClient.execute(mHttpRequest);
			mResponseCode = mHttpResponse.getStatusLine().getStatusCode();
			Utils.printLog("ResponseCode--->", Integer.valueOf(mResponseCode));
			// When EMPTips supplies an error code, the message ends with that code, a colon and
			// the status, such as the code followed by :404.
			if(mResponseCode != 200){
				String exMessage = EMPTips.getHttpException();//状态码错误
				String errorCode = EMPTips.getErrorCode();
				if(!Utils.isEmpty(errorCode)) exMessage = exMessage + errorCode + ":" + String.valueOf(mResponseCode);
				throw new EMPExceptionUtils.HttpResponseException(exMessage);
			}

			Content_Type =mHttpResponse.getFirstHeader("Content-Type").getValue();
			// Trace: on the first pass i is 2 and a WML reply continues; on the second pass i is 1
			// and a WML reply continues again, but the loop ends with i at 0, leaving that reply
			// in mHttpResponse.
			if(i > 0 && !mIsWmlRequest){
				// 非wml请求却返回wml内容时，重新请求一次
				boolean wapLogin = (Content_Type != null && (Content_Type.indexOf("text/vnd.wap.wml") != -1 || Content_Type.indexOf("application/vnd.wap.wmlc") != -1));
				if(wapLogin){
					continue;
				}
			}
			break;
		}
	}


	/**
	 * Downloads url with GET into the caller's bos and returns the gunzipped content. It sends the
	 * repeat header set and retries once on a WML type whatever mIsWmlRequest holds. Unlike
	 * executeRequestWithHeaders, it skips URL completion, app parameters and checkResponseHeaders,
	 * so cookies and the upgrade flag are not updated.
	 */
	public byte[] read(String url, ByteArrayOutputStream bos,EMPThreadPool.Task task) throws Exception{
		String Content_Type = null;
		InputStream is = null;
		try{
			if(task != null && task.isStop()) throw new EMPExceptionUtils.HttpCancelException();
			mHttpClient = NetUtils.getNewHttpClient();
			for(int i = 2; i > 0; i--){
				prepareRequest(url, null, GET, null, null,true);
				if(task != null && task.isStop()) throw new EMPExceptionUtils.HttpCancelException();
				mHttpResponse = mHttpClient.execute(mHttpRequest);
				int statusCode = mHttpResponse.getStatusLine().getStatusCode();
				Utils.printLog("ResponseCode--->", Integer.valueOf(statusCode));
				if(statusCode != 200){
					String exMessage = EMPTips.getHttpException();//状态码错误--
					String errorCode = EMPTips.getErrorCode();
					if(!Utils.isEmpty(errorCode)) exMessage = exMessage + errorCode + ":" + String.valueOf(statusCode);
					throw new EMPExceptionUtils.HttpResponseException(exMessage);
				}
				Content_Type =mHttpResponse.getFirstHeader("Content-Type").getValue();
				if(i > 0){
					boolean wapLogin = (Content_Type != null && (Content_Type.indexOf("text/vnd.wap.wml") != -1 || Content_Type.indexOf("application/vnd.wap.wmlc") != -1));
					if(wapLogin){
						continue;
					}
				}
				break;
			}

			HttpEntity hEntity = mHttpResponse.getEntity();
			// A known length bounds the copy; an unknown length, reported as -1, reads to the end
			// of the stream.
			long lenght = hEntity.getContentLength();
			is = hEntity.getContent();
			// Copy data into buffer
			copyStream(is, lenght, bos,task);
			// Whatever bos already held before the call is included in the returned array.
			byte[] responseBuffer = bos.toByteArray();
			is.close();
			// decode

			responseBuffer = decodeResponse(responseBuffer);
			return responseBuffer;
		}catch(EMPExceptionUtils.EMPException ex){
			Utils.printException(ex);
			throw ex;
		}catch (Exception e) {
			Utils.printException(e);
			throw new EMPExceptionUtils.EMPException(EMPTips.getHttpException());
		}catch (Error e){
			Utils.printLog(null, e.toString());
			throw new EMPExceptionUtils.EMPException(EMPTips.getErrSystemRes());
		}finally{
			if(mHttpClient!=null){
				mHttpClient.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * With app A and platform P, base/x becomes base/x?app=A&o=P, base/x?k=1 becomes
	 * base/x?k=1&app=A&o=P, and a URL already ending in ? gets app= directly after it.
	 */
	private String appendAppParams(String url){
		if(url.indexOf("?") == -1)
			url = url.concat("?");
		EMPConfig mConfig = EMPConfig.newInstance();
		if(url.endsWith("?")){
			url = url.concat("app=").concat(mConfig.getAppName());
		}else{
			url = url.concat("&app=").concat(mConfig.getAppName());
		}
		url = url.concat("&o=".concat(mConfig.getOPlatform()));
		return url;
	}

	/**
	 * Builds mHttpRequest as an HttpGet for GET and an HttpPost for anything else. It must run
	 * after mHttpClient exists, because the proxy is set on the client; isRepeat selects the
	 * download headers instead of Accept and User-Agent.
	 */
	protected void prepareRequest(String uri, Object postBody, String method, String contentType,String accept, boolean isRepeat) throws Exception{
		String ns = null;
		// 设置 Authorization
		int start = 0;
		int end = uri.indexOf("://");
		if (end == -1)
			start = 0;
		else
			start = end + 3;
		int authEnd = start;
		while (authEnd < uri.length() && "/?#".indexOf(uri.charAt(authEnd)) == -1)
			authEnd++;
		int index = uri.lastIndexOf('@', authEnd - 1);
		if (index >= start)
		{
			String tmp = uri.substring(start, index);
			// getBytes uses the platform default charset, which matters only for non-ASCII
			// credentials.
			tmp = Base64.encode(tmp.getBytes());
			ns = "Basic " + tmp;
			uri = (end == -1 ? "http://" : uri.substring(0, start)) + uri.substring(index + 1);
		}

		// 设置代理
		String uriStr = null;
		HttpHost proxy = null;
		// Connect type 1 sets a fixed proxy as the client's default route; the request URI is the
		// same in both branches.
		if (mConnectType == 1)
		{
			uriStr = uri;
			proxy = new HttpHost("10.0.0.172", 80);
			mHttpClient.getParams().setParameter("http.route.default-proxy", proxy);
			Utils.printLog(null, "~~~~~~~~~~~~~~~~~~CMWAP~~~~~~~~~~~~~~~~~~~~~");
		}else{
			uriStr = uri;
			Utils.printLog(null, "----------------------CMNET----------------------");
		}

		// 设置请求类型
		if(method.equals(GET)){
			mHttpRequest = new HttpGet(uriStr);
		}else{
			mHttpRequest = new HttpPost(uriStr);
		}

		//记录request
		if(mHttpRequest!=null) mIsReachable = true;
		// 设置认证
		if (ns != null) mHttpRequest.addHeader("Authorization", ns);

		// 设置inflater参数,user-agent
		if(isRepeat){
			// Download requests advertise gzip and deflate, but decodeResponse only unzips gzip,
			// so a deflate reply is returned as received.
			mHttpRequest.addHeader("Accept-Encoding", "gzip,deflate");
			mHttpRequest.addHeader("Android-Version", Utils.makeUserAgent(Utils.getVersionName(mContext)));
		}else{
			String requestAccept = null;
			if (accept == null){
				// Without an explicit accept value, the request asks for WML.
				requestAccept = "text/vnd.wap.wml";
			}else{
				requestAccept = accept;
			}
			mHttpRequest.addHeader("Accept", requestAccept);
			Utils.printLog("request Accept ---> ",requestAccept);
			mHttpRequest.addHeader("User-Agent", Utils.makeUserAgent(Utils.getVersionName(mContext)));
		}
		//不缓存
		mHttpRequest.addHeader("Pragma", "no-cache");
		mHttpRequest.addHeader("Connection", "Keep-Alive");
		mHttpRequest.addHeader("Proxy-Connection", "Keep-Alive");


		if(method.equals(POST)){
			String requestContent_Type = null;
			if (contentType == null){
				// A POST without a contentType is sent as a form body.
				requestContent_Type = "application/x-www-form-urlencoded";
			}else{
				requestContent_Type = contentType;
			}
			mHttpRequest.addHeader("Content-Type", requestContent_Type);// 消息头
			Utils.printLog("request Content-Type ---> ",requestContent_Type);
		}
//		cookie 处理
		if(EMP_COOKIE!=null){
			mHttpRequest.addHeader("X-Emp-Cookie", EMP_COOKIE);
			mHttpRequest.addHeader("Cookie", EMP_COOKIE);
			Utils.printLog("request emp_cookie --->", EMP_COOKIE);
		}
		if(COOKIE!=null){
			// When both cookies are set, two Cookie headers are sent.
			mHttpRequest.addHeader("Cookie", COOKIE);
			Utils.printLog("request cookie --->", COOKIE);
		}

		// 设置超时时间
		EMPConfig config = EMPConfig.newInstance();
		// Config values are in seconds, so 30 becomes 30000 ms; they are set on this request's
		// parameters, not on the client.
		HttpConnectionParams.setConnectionTimeout(mHttpRequest.getParams(), config.getHttpConnectionTimeout() * 1000);//单位是ms
		HttpConnectionParams.setSoTimeout(mHttpRequest.getParams(), config.getHttpSoTimeout() * 1000);
	}

	/**
	 * Overridable hook applied to String bodies before sending; here the text passes through
	 * unchanged.
	 */
	protected String encodeRequestBody(String uri, String requestText) throws Exception{
		return requestText;
	}

	 //验证返回信息
	protected boolean checkResponseHeaders() throws Exception{
		// Returns false only for an X-Emp-Signature of APP-Upgrading, compared ignoring case. Any
		// other reply clears the upgrade flag and, when it carries a set-cookie header, stores
		// that header's first value in COOKIE.
		String Xemp_signature = null;
		if(mHttpResponse.getFirstHeader("X-Emp-Signature")!=null){
			Xemp_signature =mHttpResponse.getFirstHeader("X-Emp-Signature").getValue();
		}
		if(null !=Xemp_signature &&  Xemp_signature.equalsIgnoreCase("APP-Upgrading")){ // app更新
			mIsAppUpgrading = true;
			return false;
		}
		else{
			mIsAppUpgrading = false;
		}
		if(mHttpResponse.getFirstHeader("set-cookie")!=null){
			// Only the first set-cookie header is kept, and it replaces the previous value.
			COOKIE = mHttpResponse.getFirstHeader("set-cookie").getValue();
		}
		return true;
	}

	/**
	 * Gunzips only when Content-Encoding, trimmed, is exactly gzip; other encodings and a missing
	 * header return the bytes unchanged, and the placeholder text serves only the log.
	 */
	protected byte[] decodeResponse(byte[] responseBuffer) throws Exception{
		String encoding = null;
		if(mHttpResponse.getFirstHeader("Content-Encoding")!=null){
			encoding = mHttpResponse.getFirstHeader("Content-Encoding").getValue();
		}
		if(encoding == null){
			encoding = "not gzip";
		}
		Utils.printLog("encodeing gzip---->", encoding);
		if(encoding != null && encoding.trim().equals("gzip")){
			responseBuffer = Utils.gunzip(responseBuffer);//解压
		}
		return responseBuffer;
	}

	/**
	 * Copies in reads of up to 512 bytes and checks the cancel task after each one. With a size,
	 * it stops once that many bytes are copied or the stream ends, so 1300 takes reads of 512, 512
	 * and 276; with -1 it reads to the end of the stream.
	 */
	private void copyStream(InputStream is, long size, ByteArrayOutputStream bos,EMPThreadPool.Task task) throws EMPExceptionUtils.EMPException, Exception, Error{
		final int BUFF_SIZE = 512;
		byte[] bBuffer = new byte[BUFF_SIZE];
		int read = 0;
		if(size != -1){
			long remain = size;
			while(remain> 0 && (read = is.read(bBuffer, 0, remain < BUFF_SIZE ? (int)remain : BUFF_SIZE)) != -1){
				{
					remain -= read;
					bos.write(bBuffer, 0, read);
					if(task != null && task.isStop()) throw new EMPExceptionUtils.HttpCancelException();
				}
			}
		}else {
			while((read = is.read(bBuffer, 0, BUFF_SIZE)) != -1){
				bos.write(bBuffer, 0, read);
				if(task != null && task.isStop()) throw new EMPExceptionUtils.HttpCancelException();
			}
		}
	}

	/**
	 * 网络
	 * @param mContext
	 * @return 当前网络类型名称，网络不可用时返回网络异常提示
	 */
	public static final String connectType(Context mContext){
		// Same result as NetUtils.connectType: the active network's type name, or the
		// HTTP-exception tip when no network is available.
		return NetUtils.connectType(mContext);
	}

}
