/*
 * Builds HTTP clients and inspects the device's network connection. getNewHttpClient chooses, from
 * EMPConfig, between a default client and one whose HTTPS sockets come from SSLSocketFactoryEx.
 * openNetworkByModel picks a mobile network feature and may switch HttpManager to proxy mode, and
 * connectType reports the active network's type name.
 */
package com.zalnolia.emp.net;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.EMPTips;
import com.zalnolia.emp.tool.Utils;

import java.security.KeyStore;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;

public class NetUtils {

	public final static String RES_FILE_URI = "/test_s/get_page";
	public final static String GET_HTML_URI = "/ebank_s/get_html5";
	public final static String GET_PIC_URI = "/map/get_pic";


	/**
	 * 获取新的HttpClient对象
	 * @return
	 */
	public static HttpClient getNewHttpClient() {
		EMPConfig config =  EMPConfig.newInstance();
		// When isNoHttpsCertificate is set, builds a client with an empty key store,
		// browser-compatible hostname checks, HTTP/1.1 with UTF-8 content, http on port 80 and
		// https on port 443. Any failure while building falls back to a default client.
		if(config.isNoHttpsCertificate()){// 判断是否需要证书
			try {
				KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				// load(null, null) initialises an empty store; a KeyStore cannot be used before it
				// is loaded.
				trustStore.load(null, null);
                SSLSocketFactory sf = new SSLSocketFactoryEx(trustStore);//获取httpsClient
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                BasicHttpParams params = new BasicHttpParams();
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(params, "UTF-8");

                SchemeRegistry registry = new SchemeRegistry();
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", sf, 443));

                ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);

                return new DefaultHttpClient(ccm, params);
            } catch (Exception e) {
                return new DefaultHttpClient();
            }
		}else{
			return new DefaultHttpClient();
		}

    }

	/**
	 * 代理方式请求互联网
	 * @param app
	 */
	public static void openNetworkByModel(Activity app){
		// Does nothing on Wi-Fi or when no active network is available. Otherwise it scans every
		// network: extra info containing ctnet or ctwap, or equal to #777:CDMA, starts the *
		// feature on type 0 and returns. Otherwise the first connected network starts the wap
		// feature and sets connect type 1 when its subtype is TD_HSDPA or its extra info contains
		// wap, or the cmnet feature if not, and the scan stops there.
		try {
			String ctNet = "cmnet";
			String ctwap = "wap";
			String activeTd = "TD_HSDPA";
			String activeCdma = "CDMA";

			ConnectivityManager connectivityManager =
				(ConnectivityManager) app.getApplicationContext().
				getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			if (null != activeNetInfo   && activeNetInfo.isAvailable()) {
				if (!activeNetInfo.getTypeName()
						.equalsIgnoreCase("wifi")) {
					// 非wifi网络
					NetworkInfo[] infos = connectivityManager
							.getAllNetworkInfo();
					if (infos != null) {
						for (int i = 0; i < infos.length; i++) {
							String info = infos[i].getExtraInfo() == null ? "" : infos[i].getExtraInfo();
							if (info.indexOf("ctnet") != -1 || info.indexOf("ctwap") != -1
									|| info.equalsIgnoreCase("#777:" + activeCdma)) {
								connectivityManager.startUsingNetworkFeature(0, "*");
								return;
							} else if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
								if (infos[i].getSubtypeName()
										.equalsIgnoreCase(activeTd)
										|| info.contains(ctwap)) {
									connectivityManager.startUsingNetworkFeature(
											0, ctwap);
									HttpManager.setConnectType(1);
								} else {
									connectivityManager.startUsingNetworkFeature(
											0, ctNet);
								}
								break;
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			// Failures are only logged; the connect type keeps its previous value.
			Utils.printException(ex);
		}
	}

	/**
	 * 网络
	 * @param mContext
	 * @return 当前网络类型名称，网络不可用时返回网络异常提示
	 */
	public static final String connectType(Context mContext)
	{
		// The same HTTP-exception tip text is returned both when no network is available and when
		// the lookup throws.
		try {
			final ConnectivityManager connectivityManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo networkInfo = connectivityManager
					.getActiveNetworkInfo();
			if (null != networkInfo && networkInfo.isAvailable()) {
				return networkInfo.getTypeName();
			}
		} catch (Exception ex) {
			Utils.printException(ex);
		}
		return EMPTips.getHttpException();
	}

}
