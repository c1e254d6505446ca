package com.zalnolia.emp.app;

import android.content.pm.PackageManager;

import com.zalnolia.emp.android.EMPActivity;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.EMPConfig;

/**
 * The launcher: points the framework at the project's server and shows the start page.
 */
public class MainActivity extends EMPActivity {

	/**
	 * The server address: the system property emp.server, else the manifest's meta-data of that
	 * name.
	 */
	@Override
	public void onAdjustEMPConfig(EMPConfig config) {
		String server = System.getProperty("emp.server");
		if (server == null) {
			try {
				server = getPackageManager().getApplicationInfo(getPackageName(),
						PackageManager.GET_META_DATA).metaData.getString("emp.server");
			} catch (PackageManager.NameNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		config.setServerUri(server);
		config.setServerUriNoPort(server.substring(0, server.lastIndexOf(':')));
	}

	@Override
	public void onLoadStartPage(EMPRender empRender) {
		empRender.loadLocalFile("assets:main.xml");
	}
}
