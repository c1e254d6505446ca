/*
 * Binds native features to a WebView page. Each init step registers a Java object under a global
 * name with addJavascriptInterface, then runs a javascript: URL that defines page-side wrappers
 * calling into that object. Wrappers pass callbacks by name, using the injected getFuncName
 * helper, and native code answers by evaluating that name in the page. The render supplies the
 * Context and starts the picker activities, whose results come back through static handlers. SQL
 * databases the page opens are kept in two maps keyed by the name given at open.
 */
package com.zalnolia.emp.js;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.zalnolia.emp.data.SqlDB;
import com.zalnolia.emp.lua.LuaDatabase;
import com.zalnolia.emp.net.NetUtils;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.Utils;

@SuppressLint("JavascriptInterface")
public class EMPJs {
	final String firstCode = "1";
	final String secondCode = "2";
	final String thirdCode = "3";
	final String fourthCode = "4";
	final String fifthCode = "1";
	final String sixthCode = "2";
	final String seventhCode = "3";
	final String eighthCode = "4";
	final String ninthCode = "5";
	final String tenthCode = "6";
	final String eleventhCode = "7";
	final String twelfthCode = "8";

	/**
	 * Request code passed with the camera activity that EMPCamera.open starts through render.
	 */
	public static final int CAMERA_REQUEST_CODE = 1001;

	public static Handler mCameraHandler;

	/**
	 * Every bridge and every answer goes through this view: objects are bound to it, wrapper
	 * scripts are loaded into it and callbacks are posted to it.
	 */
	private WebView webView = null;
	/**
	 * Supplies the Context and starts the camera and contact activities; it is also handed to the
	 * audio, file, HTTP, location and video bridges.
	 */
	private EMPRender render = null;
	/**
	 * Shared SqlDB helper that opens the page's named databases, closes them and runs statements
	 * that are not selects.
	 */
	private SqlDB database = null;
	/** Databases the page opened, by the name it opened them with (its handle). */
	private final Map<String, SQLiteDatabase> databases = new HashMap<String, SQLiteDatabase>();
	/** The callback given when each database was opened; exec reports to it. */
	private final Map<String, String> databaseCallbacks = new HashMap<String, String>();

	private JsDevice device = null;
	private JsAccelerometer accelerometer = null;
	private JsCamera camera = null;
	private JsAudio audio = null;
	private JsContact contact = null;
	private JsFile file = null;
	private JsVideo video = null;
	private JsGPS gps = null;
	private JsHttp http = null;
	private JsLocation location = null;

	public EMPRender getEmpRender() {
		return render;
	}

	/**
	 * Both fields must be set before the init calls, since every init binds to webView and several
	 * use render. getFuncName goes in first because every wrapper defined afterwards calls it
	 * whenever it is invoked.
	 */
	public EMPJs(WebView webView, EMPRender render) {
		this.webView = webView;
		this.render = render;

		injectGetFuncName();
		initAccelerometer();
		initAudio();
		initCamera();
		initContact();
		initDatabase();
		initDevice();
		initFile();
		initGeolocation();
		initHttp();
		initLocation();
		initSms();
		initVideo();
	}

	/**
	 * Defines getFuncName in the page. It turns a function into its source text and keeps what
	 * sits between the word function and the last opening parenthesis on its first line. For a
	 * callback written as function onOpen(code, msg) with its body on later lines, onOpen is the
	 * name that crosses the bridge and that native code later calls.
	 */
	private void injectGetFuncName() {
		String js = "function getFuncName(func)".concat("{")
				.concat(" var funcName = String(func);").concat(" return funcName.replace(/^function(\\s|\\n)+(.+)\\((.|\\n)+$/,'$2');")
				.concat("};");
		webView.loadUrl("javascript:".concat(js));
	}

	private void initAccelerometer() {
		accelerometer = new JsAccelerometer(webView);
		webView.addJavascriptInterface(accelerometer, "EMPAccelerometer");
		// Defines a global accelerometer whose start and stop pass EMPAccelerometer the callback's
		// name, plus the interval as given.
		String js = "function Accelerometer(){};".concat("Accelerometer.prototype.startAccelerometer = function(callback, interval)")
				.concat("{").concat(" EMPAccelerometer.startAccelerometer(getFuncName(callback), interval);").concat("};")
				.concat("Accelerometer.prototype.stopAccelerometer = function(callback)").concat("{")
				.concat(" EMPAccelerometer.stopAccelerometer(getFuncName(callback));").concat("};").concat("var accelerometer = new Accelerometer();");
		webView.loadUrl("javascript:".concat(js));
	}

	private void initAudio() {
		audio = new JsAudio(webView, render);
		webView.addJavascriptInterface(audio, "EMPAudio");
		// Audio is a constructor, so new Audio(path, callback) loads at once. Its methods all
		// forward to the single EMPAudio object, so every Audio instance drives the same bound
		// object. The global name also replaces the page's built-in Audio.
		String js = "function Audio(path, callback)".concat("{").concat(" EMPAudio.load(path, getFuncName(callback));").concat("};")
				.concat("Audio.prototype.play = function(count)").concat("{").concat(" EMPAudio.play(count);").concat("};")
				.concat("Audio.prototype.stop = function()").concat("{").concat(" EMPAudio.stop();").concat("};").concat("Audio.prototype.pause = function()")
				.concat("{").concat(" EMPAudio.pause();").concat("};").concat("Audio.prototype.resume = function()").concat("{")
				.concat(" EMPAudio.resume();").concat("};").concat("Audio.prototype.dispose = function()").concat("{")
				.concat(" EMPAudio.dispose();").concat("};").concat("Audio.prototype.getMaxVolume = function(maxvolcallback)").concat("{")
				.concat(" EMPAudio.getMaxVolume(getFuncName(maxvolcallback));").concat("};")
				.concat("Audio.prototype.getMinVolume = function(minvolcallback)").concat("{")
				.concat(" EMPAudio.getMinVolume(getFuncName(minvolcallback));").concat("};")
				.concat("Audio.prototype.getVolume = function(volumecallback)").concat("{")
				.concat(" EMPAudio.getVolume(getFuncName(volumecallback));").concat("};")
				.concat("Audio.prototype.setVolume = function(volume, volumecallback)").concat("{")
				.concat(" EMPAudio.setVolume(volume, getFuncName(volumecallback));").concat("};");
		webView.loadUrl("javascript:".concat(js));
	}

	private void initCamera() {
		camera = new JsCamera(webView);
		// An inline object lets open start CameraActivity through render and then put a handler,
		// built from the callback name, into CameraActivity's static field. The context is held
		// through a WeakReference so the handler does not keep it alive.
		webView.addJavascriptInterface(new Object(){

			@JavascriptInterface
			public void open(String callback ){
				render.startActivityForResult(new Intent(render.getContext(), CameraActivity.class), CAMERA_REQUEST_CODE);

				CameraActivity.imageCameraHandler = camera.getCallbackHandler(callback ,new WeakReference<Context>(render.getContext()));

			}

		}, "EMPCamera");
		String js = "function Camera(){};".concat("Camera.prototype.open = function(callback)").concat("{")
				.concat(" EMPCamera.open(getFuncName(callback));").concat("};").concat("var camera = new Camera();");
		webView.loadUrl("javascript:".concat(js));
	}

	private void initContact() {
		initContactBridge();

		// Person is the plain record whose fields Contact.add and del read one by one.
		String js = "function Person(firstName, middleName, lastName, phoneNumber, email, address)"
				.concat("{this.firstName = firstName;").concat(" this.middleName = middleName;").concat(" this.lastName = lastName;")
				.concat(" this.phoneNumber = phoneNumber;").concat(" this.email = email;").concat(" this.address = address;};");
		webView.loadUrl("javascript: ".concat(js));

		// add and del loop over the array and make one bridge call per Person, so the callback is
		// answered once for each entry, not once per batch.
		String js2 = "function Contact(){};".concat("Contact.prototype.open = function(callback)").concat("{")
				.concat(" EMPContact.open(getFuncName(callback));").concat("};").concat("Contact.prototype.add = function(array, callback)")
				.concat("{").concat(" for(var i=0; i<array.length; i++)").concat(" {")
				.concat("  EMPContact.add(array[i].firstName, array[i].middleName, array[i].lastName, ")
				.concat("    array[i].phoneNumber, array[i].email, array[i].address, getFuncName(callback));").concat(" }").concat("};")
				.concat("Contact.prototype.del = function(array, callback)").concat("{").concat(" for(var i=0; i<array.length; i++)").concat(" {")
				.concat("  EMPContact.del(array[i].firstName, array[i].middleName, array[i].lastName, ")
				.concat("    array[i].phoneNumber, array[i].email, array[i].address, getFuncName(callback));").concat(" }").concat("};")
				.concat("var contact = new Contact();");
		webView.loadUrl("javascript: ".concat(js2));
	}

	private void initContactBridge() {
		contact = new JsContact(webView);
		webView.addJavascriptInterface(new Object(){

			@JavascriptInterface
			public void open(String callback ){
				render.startActivityForResult(new Intent(render.getContext(), ContactPickerActivity.class), 3);
				// The picker's result reaches the page through this static handler, which is built
				// from the callback name after the activity is started.
				ContactPickerActivity.contactHandler = contact.getCallbackHandler(callback);
			}

			@JavascriptInterface
			public void add(String firstName, String middleName, String lastName, String phoneNumber, String email, String address, String callback){
				// Contact answers use 0 for success and 1 for failure. add fails when
				// JsContact.add returns a negative number, and del fails when JsContact.delete
				// returns false.
				contact.returnResult(callback, contact.add(firstName, middleName, lastName, phoneNumber, email, address) < 0 ? 1 : 0);
			}

			@JavascriptInterface
			public void del(String firstName, String middleName, String lastName, String phoneNumber, String email, String address, String callback){
				contact.returnResult(callback, contact.delete(firstName, middleName, lastName, phoneNumber, email, address) ? 0 : 1);
			}

		}, "EMPContact");
	}

	private void initDatabase() {
		database = new SqlDB(webView.getContext(), "database.sql", null, 1);
		// EMPDatabase serves two stores: open, close and exec work on the SQLite connections in
		// the maps, while the data methods go to LuaDatabase's key-value calls.
		webView.addJavascriptInterface(new Object(){
			@JavascriptInterface
			public void open(String name, String callback){
				String rStr = openDatabase(name, callback);
				// The callback name _GSON_ is handled apart: the open result is wrapped as
				// {"data": result} and shown with Utils.toast instead of being called back.
				if("_GSON_".equals(callback)){
					JSONObject jobj = new JSONObject();
					try {
						jobj.put("data", rStr);
					} catch (JSONException e) {
						if(EMPConfig.mIsPrintLog){
							e.printStackTrace();
						}
					}
					Utils.toast(jobj.toString(), 0);
				}else{
					// Any result other than DATABASE_SUCCEEDED is reported with buttonCancel, and
					// the result string is passed as the message.
					if(GUIConstants.DATABASE_SUCCEEDED.equals(rStr)){
						returnResult(callback, rStr, GUIConstants.buttonOk, webView);
					} else {
						returnResult(callback, rStr, GUIConstants.buttonCancel, webView);
					}
				}
			}

			@JavascriptInterface
			public void close(String name){
				// Drops both the connection and its callback for this name, so a later exec with
				// the same handle finds neither.
				database.close(databases.remove(name));
				databaseCallbacks.remove(name);
			}

			@JavascriptInterface
			public void exec(String handle, String sql){
				execDatabase(handle, sql);
			}

			@JavascriptInterface
			public void getData(String key, String callback){
				String value = LuaDatabase.getData(key);
				// A missing key answers buttonCancel with a null message; a found key answers
				// buttonOk with its value.
				returnResult(callback, value, value != null ? GUIConstants.buttonOk : GUIConstants.buttonCancel, webView);
			}

			@JavascriptInterface
			public void addData(String key, String value, String callback){
				// Here and in insertData and updateData, LuaDatabase's return value becomes the
				// callback code as it is, with a null message.
				returnResult(callback, null, LuaDatabase.addData(key, value), webView);
			}

			@JavascriptInterface
			public void insertData(String key, String value, String callback){
				returnResult(callback, null, LuaDatabase.insertData(key, value), webView);
			}

			@JavascriptInterface
			public void updateData(String key, String value, String callback){
				returnResult(callback, null, LuaDatabase.updateData(key, value), webView);
			}

		}, "EMPDatabase");
		// On the page, new Database(name, callback) opens a SQL database, and exec(handle, sql)
		// takes that same name as the handle. The global database variable is a DB for the
		// key-value calls, not a Database.
		String js = "function Database(name, callback)".concat("{")
				.concat(" EMPDatabase.open(name, getFuncName(callback))").concat("}")
				.concat("Database.prototype.close = function(name)").concat("{").concat(" EMPDatabase.close(name);").concat("};")
				.concat("Database.prototype.exec = function(handle, sql)").concat("{").concat(" EMPDatabase.exec(handle, sql);").concat("};")
				.concat("function DB(){};")
				.concat("DB.prototype.getData = function(key, callback)").concat("{").concat(" EMPDatabase.getData(key, getFuncName(callback));").concat("};")
				.concat("DB.prototype.addData = function(key, value, callback)").concat("{").concat(" EMPDatabase.addData(key, value, getFuncName(callback));").concat("};")
				.concat("DB.prototype.insertData = function(key, value, callback)").concat("{").concat(" EMPDatabase.insertData(key, value, getFuncName(callback));").concat("};")
				.concat("DB.prototype.updateData = function(key, value, callback)").concat("{").concat(" EMPDatabase.updateData(key, value, getFuncName(callback));").concat("};")
				.concat("var database = new DB();");
		webView.loadUrl("javascript:".concat(js));
	}

	/**
	 * Opens the page's database through SqlDB and keeps it under its name, the handle that exec
	 * and close take; the callback is kept for exec's answers.
	 */
	private String openDatabase(String name, String callback) {
		SQLiteDatabase db = database.open(webView.getContext(), name);
		// A failed open leaves both maps untouched, so an earlier connection under the same name
		// stays usable.
		if (db == null) {
			return GUIConstants.DATABASE_FAILED;
		}
		// put returns the connection already kept under this name, or null if there was none, and
		// that connection is closed here. Reopening a name therefore replaces the old connection,
		// and its callback is replaced too, so exec answers the latest opener.
		database.close(databases.put(name, db));
		databaseCallbacks.put(name, callback);
		return GUIConstants.DATABASE_SUCCEEDED;
	}

	/**
	 * Runs the page's SQL on the database opened under handle and answers the callback given at
	 * open: a select with its rows (a JSON array of column-to-text objects), any other statement
	 * with SqlDB.exec's outcome (DATABASE_SUCCEEDED, or the error message).
	 */
	private void execDatabase(String handle, String sql) {
		SQLiteDatabase db = databases.get(handle);
		String callback = databaseCallbacks.get(handle);
		// Only SQL whose lowercased text begins with select is run as a query. Anything else goes
		// to SqlDB.exec, including text with leading spaces and every statement sent with an
		// unknown handle.
		if (db != null && sql != null && sql.toLowerCase().startsWith("select")) {
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(sql, null);
				// Each row becomes an object mapping column name to text. For example, columns id
				// and name holding 1 and 'a' give [{"id":"1","name":"a"}]. A NULL column makes
				// getString return null, and org.json's put then leaves that key out of the row.
				JSONArray rows = new JSONArray();
				while (cursor.moveToNext()) {
					JSONObject row = new JSONObject();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						row.put(cursor.getColumnName(i), cursor.getString(i));
					}
					rows.put(row);
				}
				returnResult(callback, rows.toString(), GUIConstants.buttonOk, webView);
			} catch (Exception e) {
				Utils.printException(e);
				returnResult(callback, e.getMessage(), GUIConstants.buttonCancel, webView);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// Returning here keeps a select from also reaching SqlDB.exec.
			return;
		}
		// SqlDB.exec returns null on success; otherwise its error text is passed on to the page.
		String error = database.exec(db, sql);
		if (error == null) {
			returnResult(callback, GUIConstants.DATABASE_SUCCEEDED, GUIConstants.buttonOk, webView);
		} else {
			returnResult(callback, error, GUIConstants.buttonCancel, webView);
		}
	}

	/**
	 * Calls the page's callback as callback(code, 'message') on the WebView's thread; code is
	 * GUIConstants.buttonOk or buttonCancel.
	 */
	private void returnResult(String callback, String message, int code, final WebView webView) {
		// Without a callback name nothing is sent to the page.
		if (Utils.isEmpty(callback)) {
			return;
		}
		// The callback name is evaluated as page script. For example, callback onOpen with message
		// done gives javascript: var dbcallback = onOpen; dbcallback(code, 'done');. The message
		// is escaped with Utils.escapeJSComponent before it is placed between the single quotes.
		final String js = "javascript: var dbcallback = ".concat(callback).concat("; dbcallback(")
				.concat(String.valueOf(code)).concat(", '").concat(Utils.escapeJSComponent(message)).concat("');");
		// Bridge methods run off the WebView's thread, so loadUrl is posted to the view rather
		// than called directly.
		webView.post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(js);
			}
		});
	}

	private void initDevice() {
		device = new JsDevice();

		webView.addJavascriptInterface(device, "EMPDevice");

		// device's fields are read once, here, and written into the page as quoted strings, so
		// later changes are not seen. Only time() reaches back into EMPDevice.
		String js = "javascript: var device = new Object();"
				.concat(" device.name = '").concat(Utils.getDeviceName()).concat("';")
				.concat(" device.platform = '").concat(Utils.getPlatform()).concat("';")
				.concat(" device.version = '").concat(Utils.getVersion()).concat("';")
				.concat(" device.uuid = '").concat(Utils.getIMEI()).concat("';")
				.concat(" device.time = function()")
				.concat(" {").concat("  EMPDevice.time();").concat(" };");
		webView.loadUrl(js);
	}

	private void initFile() {
		file = new JsFile(webView, render);
		webView.addJavascriptInterface(file, "EMPFile");

		// Each File method forwards its arguments plus the callback's name to EMPFile.
		String js = "function File(){};"
				.concat("File.prototype.write = function(fileName, data, callback)")
				.concat("{").concat(" EMPFile.write(fileName, data, getFuncName(callback));").concat("};")
				.concat("File.prototype.read = function(fileName, fileType, callback)").concat("{")
						.concat(" EMPFile.read(fileName, fileType, getFuncName(callback));").concat("};")
				.concat("File.prototype.remove = function(fileName, callback)").concat("{")
						.concat(" EMPFile.remove(fileName, getFuncName(callback));").concat("};")
				.concat("File.prototype.isExist = function(fileName, callback)").concat("{")
						.concat(" EMPFile.isExist(fileName, getFuncName(callback));").concat("};")
				.concat("var file = new File();");
		webView.loadUrl("javascript:".concat(js));
	}


	private void initHttp() {
		http = new JsHttp(webView, render);
		webView.addJavascriptInterface(http, "EMPTmpHttp");

		// The bridge is bound as EMPTmpHttp while the page uses EMPHttp. connectType is read once,
		// when the bridge is built, and stays fixed on the prototype.
		String js = "javascript: function EMPJsHttp(){}; "
				.concat("EMPJsHttp.prototype.connectType = '").concat(NetUtils.connectType(webView.getContext())).concat("';")
				.concat("EMPJsHttp.prototype.httpPostASync = function(url, callback, param)")
				.concat("{").concat(" EMPTmpHttp.httpPostASync(url, getFuncName(callback), param);").concat("};")
				.concat("EMPJsHttp.prototype.isReachable = function(url, callback)")
				.concat("{").concat(" EMPTmpHttp.isReachable(url, getFuncName(callback));").concat("};")
				.concat("var EMPHttp = new EMPJsHttp();");

		webView.loadUrl(js);
	}

	private void initLocation() {
		location = new JsLocation(webView, render);
		webView.addJavascriptInterface(location, "EMPTmpLocation");

		// The bridge is bound as EMPTmpLocation. The page calls EMPLocation.replace with a URL or
		// replaceContent with content, and each is answered through the callback's name.
		String js = "javascript: function EMPJsLocation(){}; "
				.concat("EMPJsLocation.prototype.replace = function(url, callback, param)")
				.concat("{").concat(" EMPTmpLocation.replace(url, getFuncName(callback), param);").concat("};")
				.concat("EMPJsLocation.prototype.replaceContent = function(content, callback)")
				.concat("{").concat(" EMPTmpLocation.replaceContent(content, getFuncName(callback));").concat("};")
				.concat("var EMPLocation = new EMPJsLocation();");

		webView.loadUrl(js);
	}

	private void initGeolocation() {
		gps = new JsGPS(webView);
		webView.addJavascriptInterface(gps, "EMPGeolocation");

		// accuracy is passed to EMPGeolocation exactly as the page gives it.
		String js = "function Geolocation(){};"
				.concat("Geolocation.prototype.getCurrentLocation = function(callback, accuracy)")
				.concat("{").concat(" EMPGeolocation.getCurrentLocation(getFuncName(callback), accuracy);").concat("};")
				.concat("var geolocation = new Geolocation();");
		webView.loadUrl("javascript:".concat(js));
	}

	private void initSms() {
		webView.addJavascriptInterface(new Object(){

			@JavascriptInterface
			public void send(String phoneNum, String content, String callback){

				// Utils.sendSMS takes the content before the number, the reverse of the page's
				// send(phoneNum, content, callback).
				Utils.sendSMS(content, phoneNum);

			}

		}, "EMPSms");
		String js = "function Sms(){};"
				.concat("Sms.prototype.send = function(phoneNum, content, callback)")
				.concat("{").concat(" EMPSms.send(phoneNum, content, getFuncName(callback));").concat("};")
				.concat("var sms = new Sms();");
		webView.loadUrl("javascript:".concat(js));
	}


	private void initVideo(){
		video = new JsVideo( webView ,render );
		webView.addJavascriptInterface(video, "EMPVideo");

		// play takes an object with x, y, width and height and sends it as text with unquoted
		// keys. For example, {x:10, y:20, width:320, height:240} becomes the string
		// {x:10,y:20,width:320,height:240}.
		String js = "function Video(path, callback)"
				.concat("{").concat(" EMPVideo.load(path, getFuncName(callback));").concat("};")
				.concat("Video.prototype.play = function(count)").concat("{")
				.concat(" var objson = count; ").concat(" var pos = '{x:' + objson.x + ',y:' + objson.y + ',width:' + objson.width + ',height:' + objson.height + '}';")
				.concat(" EMPVideo.play(pos);").concat("};")
				.concat("Video.prototype.stop = function()").concat("{").concat(" EMPVideo.stop();").concat("};")
				.concat("Video.prototype.pause = function()").concat("{").concat(" EMPVideo.pause();").concat("};")
				.concat("Video.prototype.resume = function()").concat("{").concat(" EMPVideo.resume();").concat("};")
				.concat("Video.prototype.dispose = function()").concat("{").concat(" EMPVideo.dispose();").concat("};");
		webView.loadUrl("javascript:".concat(js));
	}

}
