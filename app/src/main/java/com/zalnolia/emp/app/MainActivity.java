/*
 * Android entry activity whose hooks set the framework up: it reads the server address, switches
 * on push, and registers the chart tags with GUIRepository. It also adds the QR-code and reader
 * Lua libraries to the shared Lua state, loads the start page from assets, and forwards activity
 * results to the QR-code library.
 */
package com.zalnolia.emp.app;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.zalnolia.emp.android.EMPActivity;
import com.zalnolia.emp.chart.atom.DivPlot;
import com.zalnolia.emp.chart.atom.DivTips;
import com.zalnolia.emp.chart.atom.InputCake;
import com.zalnolia.emp.chart.atom.Li;
import com.zalnolia.emp.chart.atom.ULBallPlot;
import com.zalnolia.emp.chart.atom.ULBarPlot;
import com.zalnolia.emp.chart.atom.ULColumnPlot;
import com.zalnolia.emp.chart.atom.ULCubePlot;
import com.zalnolia.emp.chart.atom.ULLinePlot;
import com.zalnolia.emp.chart.atom.ULXscale;
import com.zalnolia.emp.chart.atom.ULYscale;
import com.zalnolia.emp.gui.GUIRepository;
import com.zalnolia.emp.lua.EMPLua;
import com.zalnolia.emp.qrcode.lua.LuaQRCode;
import com.zalnolia.emp.qrcode.lua.QrcodeLua;
import com.zalnolia.emp.reader.lua.ReaderLua;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.EMPConfig;

/**
 * The launcher: points the framework at the project's server, joins the charts and the QR-code
 * and document-reader Lua libraries, and shows the start page.
 */
public class MainActivity extends EMPActivity {

	/**
	 * The server address: the system property emp.server, else the manifest's meta-data of that
	 * name. Push is on: the handshake registers the push account.
	 */
	@Override
	public void onAdjustEMPConfig(EMPConfig config) {
		// Setting this property overrides the manifest value.
		String server = System.getProperty("emp.server");
		if (server == null) {
			try {
				server = getPackageManager().getApplicationInfo(getPackageName(),
						PackageManager.GET_META_DATA).metaData.getString("emp.server");
			} catch (PackageManager.NameNotFoundException e) {
				// The app's own package must always be found, so a failure becomes an unchecked
				// exception.
				throw new IllegalStateException(e);
			}
		}
		config.setServerUri(server);
		config.setServerUriNoPort(server.substring(0, server.lastIndexOf(':')));
		config.setUsePush(true);
	}

	@Override
	public void onLoadStartPage(EMPRender empRender) {
		// The assets: prefix makes the render read the page from the APK's assets.
		empRender.loadLocalFile("assets:main.xml");
	}

	/**
	 * The chart views, each under the tag and type its class name gives (ULXscale: ul
	 * type="xscale", InputCake: input type="cake", DivPlot: div type="plot" ...).
	 */
	@Override
	public void onAddGUIView() {
		GUIRepository.addGUIView("div", "plot", DivPlot.class);
		GUIRepository.addGUIView("div", "tips", DivTips.class);
		// li is registered with no type argument, unlike every other tag here.
		GUIRepository.addGUIView("li", Li.class);
		GUIRepository.addGUIView("ul", "xscale", ULXscale.class);
		GUIRepository.addGUIView("ul", "yscale", ULYscale.class);
		GUIRepository.addGUIView("ul", "lineplot", ULLinePlot.class);
		GUIRepository.addGUIView("ul", "barplot", ULBarPlot.class);
		GUIRepository.addGUIView("ul", "columnplot", ULColumnPlot.class);
		GUIRepository.addGUIView("ul", "cubeplot", ULCubePlot.class);
		GUIRepository.addGUIView("ul", "ballplot", ULBallPlot.class);
		GUIRepository.addGUIView("input", "cake", InputCake.class);
	}

	/**
	 * The Lua libraries empqrcode (open(callback)) and empreader (open(path)).
	 */
	@Override
	public void onAddLua(EMPLua lua) {
		// Both libraries go into the same Lua state, the one getCLua returns.
		QrcodeLua.addLua(lua.getCLua());
		ReaderLua.addLua(lua.getCLua());
	}

	/**
	 * Scan results (request LuaQRCode.REQUEST_CODE_QRCode) go to LuaQRCode, after JsCamera.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LuaQRCode.onActivityResult(requestCode, resultCode, data);
	}
}
