/*
 * Sends a POST through CryptoHttpManager and copies the outcome into the NetRequest it is given:
 * body text into mContent, status into mResponseCode and response headers into mResponseHeader.
 * getUrl first completes relative URIs against the configured server URI.
 */
package com.zalnolia.emp.net;

import android.content.Context;

import com.zalnolia.emp.android.AndroidEMPBuilder;
import com.zalnolia.emp.lua.java.CLEntity;
import com.zalnolia.emp.render.EMPThreadPool;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.Utils;

import org.apache.http.Header;

public class NetRequest {

	public CLEntity mResponseHeader = null;
	public String mContent = null;
	public int mResponseCode = 0;

	public static void post(NetRequest netRequest, String uri) throws Exception
	{
		// Chains to the full form with no data, headers or cancel task.
		post(netRequest, uri, null);
	}

	public static void post(NetRequest netRequest, String uri, String data) throws Exception
	{
		post(netRequest, uri, data, null, null);
	}

	public static void post(NetRequest netRequest, String uri, String data, CLEntity header,EMPThreadPool.Task task) throws Exception
	{

		uri = getUrl(uri);
		Context mContext = AndroidEMPBuilder.mContext;
		CryptoHttpManager httpmanager = new CryptoHttpManager(mContext);
		boolean usegzip = false;
		usegzip = (ClientHello.mTlsVersion <= ClientHello.TLS_VERSION_1_3);
		try {
			// The method is always POST, so null data still sends a POST with no entity; header
			// entries become extra request headers.
			Object resContent = httpmanager.sendPostRequest(uri, data, usegzip, HttpManager.POST, null, null, header==null?null:header.toHashMap(),task);
			if (resContent != null)
            {
                if (resContent instanceof String)
                {
                	netRequest.mContent = (String) resContent;
                }
                else if (resContent instanceof byte[])
                {
                	// Byte results are decoded as UTF-8, so they also end up as text.
                	netRequest.mContent = new String((byte[]) resContent, "UTF-8");
                }
            }
		} catch (Exception e) {
			Utils.printException(e);
			throw e;
		}finally{
			// Runs on failure too: a new manager's code stays 0 when no response arrived, and
			// headers are copied from whatever response the manager last stored.
			netRequest.mResponseCode = httpmanager.mResponseCode;
			netRequest.mResponseHeader = new CLEntity();
			if(httpmanager.getHttpResponse() != null){
				Header[] hs = httpmanager.getHttpResponse().getAllHeaders();
				if(hs != null && hs.length > 0){
					for(int i=0; i<hs.length; i++){
						netRequest.mResponseHeader.put(hs[i].getName(),hs[i].getValue());
					}
				}
			}
		}
	}

	/**
	 * A blank URI gives null, a/b gives the server URI plus /a/b, and an absolute http or https
	 * URL is returned trimmed.
	 */
	public static String getUrl(String uri){
		if (Utils.isEmpty(uri)) return null;
		uri = uri.trim();
		if (uri.startsWith("http://") || uri.startsWith("https://")) return uri;
		if(!uri.startsWith("/")) uri = "/" + uri;
        EMPConfig mConfig = EMPConfig.newInstance();
		return mConfig.getServerUri() + uri;
	}

}
