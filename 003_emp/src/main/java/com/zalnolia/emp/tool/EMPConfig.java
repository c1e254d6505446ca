/*
 * Holds process-wide client settings in a single lazily created instance. These cover server
 * addresses, HTTP timeouts, platform and TLS options, feature switches, the loading-screen setup
 * and the user-facing error text. Most members are plain getter and setter pairs over instance
 * fields, but some state is static and shared: the base screen Rect, the computed ratio, the
 * optimal image width and the log flag. computeRatio derives mRealRatio from Screen.mWidth and the
 * base Rect, so Screen.mWidth must already hold the real width when it runs. A block of layout
 * methods reads and writes ControlConfig's static defaults directly. setUseSM and
 * setRSACipherCerString push values into ClientHello and Encryptor statics.
 */
package com.zalnolia.emp.tool;

import android.graphics.Rect;

import com.zalnolia.emp.CryptoKeys;
import com.zalnolia.emp.dom.Screen;
import com.zalnolia.emp.net.ClientHello;
import com.zalnolia.emp.security.Encryptor;
import com.zalnolia.emp.track.EMPTrackTool;

/**
 * 获取一些默认配置
 */
public class EMPConfig{
	
	/**
	 * Stays null until the first newInstance call. After that, every call returns this same
	 * object.
	 */
	private static EMPConfig instance = null;
	
	/**
	 * http配置
	 */
	
	private String serverUri = "http://192.168.64.127:4002";
     

	/**
	 * Kept separately from serverUri. Each has its own setter, and changing one does not update
	 * the other.
	 */
	private String serverUriNoPort = "http://192.168.64.127";

	/**
	 *对应http connection timeout 
	 */
	private int httpConnectionTimeout = 60;
	/**
	 * 对应http socket timeout 
	 */
	private int httpSoTimeout = 90;
   
	/**
	 * 应用的名字,应用启动时需要设置默认值
	 */
	private String appName = "ebank";
	/**
	 * 平台类型,i iphone  a android s serise60 b blackberry  w windows
	 * 默认是其手机端,在应用启动时需要修改相应值.
	 */
	private String oPlatform = "i";
	/**
	 * 客户端类型.
	 */
	private String clientType        =    "AD";
	
	/**
	 * Passed through its getter and setter unchanged; nothing in this class interprets the value.
	 */
	private  float      tlsVersion        =    1.4f;
	
	private  boolean twowayAuthentication = false;// 双向认证，默认不开启
	
	/**
	 * Read through isTlsReconnectAble and changed only through its setter.
	 */
	private  boolean tlsReconnectAble = true;
	
	private  boolean showLoading      =    true;
	
	/**
	 * Returned as is by getLoadingPath. The "local:" prefix is part of the stored string.
	 */
	private  String loadingPath       =    "local:FullSLoading1.xml";
	
	/**
	 * Returned unchanged by getLoadingTag, and setLoadingTag stores any int without checking it.
	 */
	private  int loadingTag           =    31415929;
	//使用国密
	private boolean useSM = false;
	// 国密需要的公钥
	private String hsmclikey = "F979C6609E5EDF0FE148CDD1A44EC94F2068993FB477206CA4F8AE4EEDED1EA77E2E0BEE9EA27C17E5F55B9559BF3CFC5265E0A41243816E8185A6CD93391A0ADB013732941EEA3D4D90F559EF1958696FCEE30232690A7448DD9F665FDA974EBA0510CA19FD8C9525497CCB3A0FDD045B546D13FF87B075279C3725F3038CB9";
	// 国密的指数
	private String hsmcliEXPONENT = "65537";
	
	/**
	 * 客户联系电话
	 * 开发者需要根据自己的业务自行修改
	 */
	private String clientContactNumber = "95000";
	
	
	/**
	 * 设置屏幕基础宽度,
	 * 除了在robot里,一般无需修改,由系统自动识别.
	 */
	private static Rect basicScreen = new Rect(0, 0, 320, 480);
	
	/**
	 * 设置图片的宽度,再大就使用源图片的宽度；
	 */
	public static int mImgOptimalBasicWidth = 480;
	/**
	 * 计算屏幕的真实大小与基础值得比率.
	 */
	public static float mRealRatio = 1f;
	
	/**
	 * Starts at 0. An int passed to the int overload of setOfflineVersion is converted to float
	 * before it is stored.
	 */
	private float offlineVersion = 0f;
	
	private String offstorePlatform = "android";
	
	private boolean usePush = false;
	
	/*
	 *  示否打印日志信息
	 *  默认为true；为了提高效率不建议打印，在上生产前需要关闭。
	 */
	public static boolean mIsPrintLog = true;
	/**
	 * 超时弹出框
	 */
	private boolean alertPrompt = true;
	/**
	 * 开发模式（负责开发未打包前缓存以及删除缓存）
	 */
	private boolean developmentMode = false;
	/**
	 * 开发模式下，是否去掉本地缓存效果
	 */
	private boolean cacheForDevelopment = true;
	/**
	 * 离线下载开关
	 */
	private boolean updateOfflineRes = true;
	/**
	 * 离线提示
	 */
	private boolean offlinePromptOn = true;
	 
	/******************程序单元测试部分begin******************/
	/**
	 * 单元测试开关.
	 * 执行单元测试(使用TestCenter)时,确定被本框架suspend的线程是否继续执行.
	 */
	private boolean unitTest = false;
	/******************程序单元测试部分end******************/
	
	/******************手机EMMP统计接口部分begin******************/
	/**
	 * 手机EMMP统计开关.
	 */
	private boolean track = false;
	/**
	 * EMMP统计接口实现类
	 */
	private EMPTrackTool empTrackTool = null;
	/******************手机EMMP统计接口部分end******************/
	
	/******************性能测试部分begin******************/
	/**
	 * 性能测试开关
	 */
	private boolean perfTestOn = false;
	/******************性能测试部分end******************/
	
	private boolean empEditor = false;
	
	/**
	 * Stays null until setEditorHandler is called, so getEditorHandler returns null before then.
	 */
	private EMPEditorHandler editorHandler = null;

	/**
	 * 本地测试模式，不需要https证书验证时由用户设置
	 */
	private boolean noHttpsCertificate = false;

	/******************地图js转化部分begin******************/
	/**
	 * 地图js转化开关
	 */
	private boolean empMap = true;
	/******************地图js转化部分end******************/
	
	/*
	 * EMP本地化字符串.
	 */
	/*
	 * 通讯异常提示
	 */
	public String mErrEncryptServer01 = "\u901a\u8baf\u5f02\u5e38\uff0c\u8bf7\u54a8\u8be295000\u3002";
	/**
	 * 连不上服务器的字符串
	 */
	public String mErrConnectionFail = "\u65e0\u6cd5\u8fde\u63a5\u670d\u52a1\u5668\u3002";
	/**
	 * http页面预处理异常提示
	 */
	public String mHttpException = "\u901a\u4fe1\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u624b\u673a\u7684\u7f51\u7edc\u8bbe\u7f6e\u53ca\u901a\u8baf\u60c5\u51b5\u3002";
	/**
	 * 连接异常提示
	 */
	public String mHttpConnectException = "\u5bf9\u4e0d\u8d77\uff0c\u60a8\u7684\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5\u3002";
	/**
	 * 安全异常提示
	 */
	public String mHttpSecurityException = "\u901a\u4fe1\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u60a8\u7684\u7f51\u7edc\u8bbe\u7f6e\u53ca\u901a\u8baf\u60c5\u51b5\uff0c\u540c\u65f6\u786e\u8ba4\u60a8\u7684\u624b\u673a\u662f\u5426\u5141\u8bb8\u4f7f\u7528\u7f51\u7edc\u3002";
	/**
	 * 系统资源不足
	 */
	public String mErrSystemRes = "\u7cfb\u7edf\u8d44\u6e90\u4e0d\u8db3\uff0c\u9000\u51fa\u91cd\u65b0\u767b\u5f55\u53ef\u7f13\u89e3\u8fd9\u4e2a\u95ee\u9898\u3002";
	/**
	 * 数据校验失败
	 */
	public String mErrHmacVerify = "\u6570\u636e\u63a5\u53d7\u4e0d\u5b8c\u6574\uff0c\u8bf7\u91cd\u8bd5\u3002";
	
	/*
	 *  解压错误返回
	 */
	public String mErrGunzipDataFormat = "\u538b\u7f29\u6570\u636e\u683c\u5f0f\u9519\u8bef\u3002";
	public String mErrGunzipDataMethod = "\u538b\u7f29\u6570\u636e\u65b9\u6cd5\u9519\u8bef\u3002";
	public String mErrGunzipFail = "\u4e0d\u80fd\u6b63\u786e\u52a0\u538b\u6570\u636e\u3002";
	/**
	 * 离线提示
	 */
	public String mOfflinePromptServerError= "\u79bb\u7ebf\u4e0b\u8f7d\u5931\u8d25!";
	public String mOfflinePromptOptionalStart= "\u60a8\u6709\u65b0\u7684\u79bb\u7ebf\u8d44\u6e90\u9700\u8981\u4e0b\u8f7d\uff0c\u662f\u5426\u66f4\u65b0\uff1f";
	public String mOfflinePromptMustStart= "\u6709\u79bb\u7ebf\u8d44\u6e90\u66f4\u65b0\u3002";
	
	
	/**
	 * 返回EMPConfig单例
	 */
	public static EMPConfig newInstance() {
		// Creates the instance on first use only. Every field then keeps its default until a
		// setter changes it on that shared object.
		if (instance == null) {
			instance = new EMPConfig();
		}
		return instance;
	}
	
	/**
	 * 计算屏幕的与基础值比率.
	 */
	public void computeRatio(){
		// Float division of the real screen width by the base width. For example, a 720-pixel
		// screen over the default 320-pixel base gives 2.25. A zero-width base gives Infinity or
		// NaN, not an exception. mRealRatio is static, so the result is shared.
		mRealRatio = 
			(float) Screen.mWidth / 
			(float) basicScreen.width();
		// Goes through Utils.printLog, which is separate from the ratio calculation itself.
		Utils.printLog("computeRatio", "----mRealRatio ="
				+mRealRatio+"   Screen.mWidth="+Screen.mWidth
				+"  mBasicRect.width()="+basicScreen.width()+"----");
	}
	
	public Rect getBasicScreen() {
		// Returns the static Rect itself, not a copy. Changing it from outside alters the base
		// without recomputing mRealRatio.
		return basicScreen;
	}
	
	/**
	 * 设置基础值.
	 * 除了在robot里,一般无需修改,由系统自动识别并修改image size.
	 * @param rect
	 */
	public void setBasicScreen(Rect rect) {
		// Rect.equals compares the four coordinates. An identical Rect therefore skips both the
		// copy and the recomputation.
		if (basicScreen.equals(rect)) {
			return;
		}
		// Copies the coordinates into the existing static Rect, so the caller's Rect object is not
		// kept.
		basicScreen.set(rect);
		// Must follow the set call, because computeRatio reads basicScreen's new width.
		computeRatio();
	}
	
	public String getServerUri() {
		return serverUri;
	}
	
	public void setServerUri(String serverUri) {
		this.serverUri = serverUri;
	}
	
	public String getServerUriNoPort() {
		return serverUriNoPort;
	}
	
	public void setServerUriNoPort(String serverUriNoPort) {
		this.serverUriNoPort = serverUriNoPort;
	}
	
	
	public int getHttpConnectionTimeout() {
		return httpConnectionTimeout;
	}

	public void setHttpConnectionTimeout(int httpConnectionTimeout) {
		this.httpConnectionTimeout = httpConnectionTimeout;
	}

	public int getHttpSoTimeout() {
		return httpSoTimeout;
	}

	public void setHttpSoTimeout(int httpSoTimeout) {
		this.httpSoTimeout = httpSoTimeout;
	}


	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * Returns the platform code letter. The field defaults to "i" until setOPlatform replaces it.
	 */
	public String getOPlatform() {
		return oPlatform;
	}

	public void setOPlatform(String platform) {
		oPlatform = platform;
	}

	public String getClientType() {
		return clientType;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public float getTlsVersion() {
		return tlsVersion;
	}

	public void setTlsVersion(float tlsVersion) {
		this.tlsVersion = tlsVersion;
	}
	
	public boolean isShowLoading() {
		return showLoading;
	}

	public void setShowLoading(boolean showLoading) {
		this.showLoading = showLoading;
	}

	public String getLoadingPath() {
		return loadingPath;
	}

	public void setLoadingPath(String loadingPath) {
		this.loadingPath = loadingPath;
	}

	public int getLoadingTag() {
		return loadingTag;
	}

	public void setLoadingTag(int loadingTag) {
		this.loadingTag = loadingTag;
	}
	
	public String getClientContactNumber() {
		return clientContactNumber;
	}

	public void setClientContactNumber(String clientContactNumber) {
		this.clientContactNumber = clientContactNumber;
	}

	public String getHsmclikey() {
		return hsmclikey;
	}

	public void setHsmclikey(String hsmclikey) {
		this.hsmclikey = hsmclikey;
	}

	public String getHsmcliEXPONENT() {
		return hsmcliEXPONENT;
	}

	public void setHsmcliEXPONENT(String hsmcliEXPONENT) {
		this.hsmcliEXPONENT = hsmcliEXPONENT;
	}
	

	public String getOffstorePlatform() {
		return offstorePlatform;
	}
	
	public void setOffstorePlatform(String sf)
	{
		// Stores the value as given, with no check against any list of platforms.
		offstorePlatform=sf;
	}
	
	public boolean getUsePush() {
		// Reads the same usePush field as isUsePush, so the two methods always agree.
		return usePush;
	}
	/**
	 * 是否用推送
	 */
	public boolean isUsePush() {
		return usePush;
	}
	public void setUsePush(boolean usePush) {
		this.usePush = usePush;
	}

	
	/**
	 * 设置是否打印日志
	 * @param bIsPrint true:打印日志
	 *         false:不打印日志
	 */
	public void setPrintLog(boolean bIsPrint){
		// Writes the static mIsPrintLog, so the change applies process-wide, not just to this
		// instance.
		mIsPrintLog = bIsPrint;
	}
	
	/**
	 * 是否超时弹出框
	 */
	public boolean isAlertPrompt() {
		return alertPrompt;
	}
	/**
	 * 是否超时弹出框
	 */
	public void setAlertPrompt(boolean alertPrompt) {
		this.alertPrompt = alertPrompt;
	}
	
	/**
	 * 是否开发模式
	 * @return true:开发模式
	 *         false:非开发模式
	 */
	public boolean isDevelopmentMode(){
		// Reads developmentMode only. cacheForDevelopment is a separate flag with its own getter
		// and setter.
		return developmentMode;
	}
	
	public boolean isCacheForDevelopment() {
		return cacheForDevelopment;
	}
	/**
	 * 开发模式（负责开发未打包前缓存以及删除缓存）
	 * @param developmentMode
	 */
	public void setDevelopmentMode(boolean developmentMode) {
		this.developmentMode = developmentMode;
	}
	/**
	 * 开发模式下，是否去掉本地缓存效果
	 */
	public void setCacheForDevelopment(boolean cacheForDevelopment) {
		this.cacheForDevelopment = cacheForDevelopment;
	}
	
	/**
	 * 是否需要离线下载
	 */
	public boolean isUpdateOfflineRes() {
		return updateOfflineRes;
	}
	
	/**
	 * 设置是否需要离线下载
	 * @param updateOfflineres
	 */
	public void setUpdateOfflineRes(boolean updateOfflineres) {
		this.updateOfflineRes = updateOfflineres;
	}
	
	public boolean isOfflinePromptOn() {
		return offlinePromptOn;
	}

	public void setOfflinePromptOn(boolean offlinePromptOn) {
		this.offlinePromptOn = offlinePromptOn;
	}
	
	/******************程序单元测试部分begin******************/
	/**
	 * 是否处于单元测试的状态
	 */
	public boolean isUnitTest() {
		return unitTest;
	}
	/**
	 * 是否开启单元测试的状态
	 * 执行单元测试(使用TestCenter)时,确定被本框架suspend的线程是否继续执行.
	 * @param b
	 */
	public void setUnitTest(boolean b) {
		// Only stores the flag; whatever acts on it reads it through isUnitTest.
		this.unitTest = b;
	}
	public boolean isTwowayAuthentication() {
		return twowayAuthentication;
	}
	public void setTwowayAuthentication(boolean twowayAuthentication) {
		this.twowayAuthentication = twowayAuthentication;
	}
	public boolean isTlsReconnectAble() {
		return tlsReconnectAble;
	}
	public void setTlsReconnectAble(boolean tlsReconnectAble) {
		this.tlsReconnectAble = tlsReconnectAble;
	}

	/******************程序单元测试部分end******************/
	
	/******************EMP统计部分******************/
	/**
	 * 是否开启统计.
	 */
	public boolean isTrack() {
		return track;
	}
	
	/**
	 * 是否开启统计.
	 */
	public void setTrack(boolean b) {
		this.track = b;
	}
	
	public void setEMPTrackTool(EMPTrackTool track){
		// Replaces any earlier tool and may store null. The track flag is a separate switch and is
		// not changed here.
		this.empTrackTool=track;
	}
	
	public EMPTrackTool getEMPTrackTool(){
		return this.empTrackTool;
	}

	public float getOfflineVersion() {
		return offlineVersion;
	}

	public void setOfflineVersion(float version) {
		this.offlineVersion = version;
	}
	public void setOfflineVersion(int verision) {
		 // Widens the int to float and delegates to the float setter. For example, 3 becomes 3.0f.
		 // Ints above 16777216 can lose precision; for instance, 16777217 is stored as 16777216f.
		 float f=(float)verision;
		 setOfflineVersion( f);
	}
	/******************性能测试部分******************/
	public boolean isPerfTestOn(){
		return this.perfTestOn;
	}
	
	public void setPerfTestOn(boolean isPerfTestOn){
		this.perfTestOn = isPerfTestOn;
	}

	public boolean isEmpEditor() {
		return empEditor;
	}
	/**
	 * EMP编辑器
	 * @param b
	 */
	public void setEmpEditor(boolean b) {
		// Only stores the flag. The handler is set separately through setEditorHandler.
		this.empEditor = b;
		
	}
	public EMPEditorHandler getEditorHandler() {
		return editorHandler;
	}
	/**
	 * 传输编辑器日志
	 * @param b
	 */
	public void setEditorHandler(EMPEditorHandler b) {
		this.editorHandler = b;
	}
	
	public boolean isEmpMap() {
		return empMap;
	}

	public void setEmpMap(boolean empMap) {
		this.empMap = empMap;
	}
	/**************默认配置*********/
	
	// 不只是<br>的高度，而是整行的高度。包括上下行的间距
	/**********************为了写用例而加的方法*****************/
	
	/*BR*/
	public int getBrHeight()
	{
		// Reads the shared ControlConfig.Br default, which starts at 35. It is not a field of this
		// instance.
		return ControlConfig.Br.DEF_HEIGHT;
	}
	public void setBrHeight(int height)
	{
		// Overwrites the static default, so every control that reads ControlConfig.Br.DEF_HEIGHT
		// afterwards gets the new height.
		ControlConfig.Br.DEF_HEIGHT = height;
	}
	/*body*/
	public int getVerticalMarginOfB()
	{
		// Reports the top padding only. The setter writes top and bottom together, but a direct
		// change to DEF_PADDING_BOTTOM elsewhere is not reflected here.
		return ControlConfig.Body.DEF_PADDING_TOP;
	}
	public void setVerticalMarginOfB(int altitude)
	{
		// Writes both values in one call. For example, setVerticalMarginOfB(8) leaves top and
		// bottom padding at 8 each.
		ControlConfig.Body.DEF_PADDING_TOP = altitude;
		ControlConfig.Body.DEF_PADDING_BOTTOM = altitude;
	}
	public int getHorizontalMarginOfB()
	{
		// Reports the left padding only. Left and right are assumed equal because the setter
		// writes both.
		return ControlConfig.Body.DEF_PADDING_LEFT;
	}
	public void setHorizontalMarginOfB(int altitude)
	{
		ControlConfig.Body.DEF_PADDING_LEFT = altitude;
		ControlConfig.Body.DEF_PADDING_RIGHT = altitude;
	}
	public int getVerticalGapOfB()
	{
		// The vertical gap maps to DEF_LINESPACING, the space between lines. The horizontal gap
		// methods map to DEF_ROWSPACING.
		return ControlConfig.Body.DEF_LINESPACING;
	}
	public void setVerticalGapOfB(int altitude)
	{
		ControlConfig.Body.DEF_LINESPACING = altitude;
	}
	public int getHorizontalGapOfB()
	{
		return ControlConfig.Body.DEF_ROWSPACING;
	}
	public void setHorizontalGapOfB(int altitude)
	{
		ControlConfig.Body.DEF_ROWSPACING = altitude;
	}
	/*form*/
	public int getVerticalMarginOfF()
	{
		return ControlConfig.Form.DEF_PADDING_TOP;
	}
	public void setVerticalMarginOfF(int altitude)
	{
		// Same pattern as the body setter, applied to the form defaults, which start at 5 on every
		// side.
		ControlConfig.Form.DEF_PADDING_TOP = altitude;
		ControlConfig.Form.DEF_PADDING_BOTTOM = altitude;
	}
	public int getHorizontalMarginOfF()
	{
		return ControlConfig.Form.DEF_PADDING_LEFT;
	}
	public void setHorizontalMarginOfF(int altitude)
	{
		// Overwrites the form's left and right defaults together, both of which start at 5.
		ControlConfig.Form.DEF_PADDING_LEFT = altitude;
		ControlConfig.Form.DEF_PADDING_RIGHT = altitude;
	}
	public int getVerticalGapOfF()
	{
		return ControlConfig.Form.DEF_LINESPACING;
	}
	public void setVerticalGapOfF(int altitude)
	{
		ControlConfig.Form.DEF_LINESPACING = altitude;
	}
	public int getHorizontalGapOfF()
	{
		return ControlConfig.Form.DEF_ROWSPACING;
	}
	public void setHorizontalGapOfF(int altitude)
	{
		ControlConfig.Form.DEF_ROWSPACING = altitude;
	}
	/*DIV*/
	public int getVerticalMarginOfD()
	{
		return ControlConfig.Div.DEF_PADDING_TOP;
	}
	public void setVerticalMarginOfD(int altitude)
	{
		// Changes the shared div defaults for every div read after this call.
		ControlConfig.Div.DEF_PADDING_TOP = altitude;
		ControlConfig.Div.DEF_PADDING_BOTTOM = altitude;
	}
	public int getHorizontalMarginOfD()
	{
		return ControlConfig.Div.DEF_PADDING_LEFT;
	}
	public void setHorizontalMarginOfD(int altitude)
	{
		ControlConfig.Div.DEF_PADDING_LEFT = altitude;
		ControlConfig.Div.DEF_PADDING_RIGHT = altitude;
	}
	public int getVerticalGapOfD()
	{
		return ControlConfig.Div.DEF_LINESPACING;
	}
	public void setVerticalGapOfD(int altitude)
	{
		// Replaces the div line spacing, which starts at 5.
		ControlConfig.Div.DEF_LINESPACING = altitude;
	}
	public int getHorizontalGapOfD()
	{
		return ControlConfig.Div.DEF_ROWSPACING;
	}
	public void setHorizontalGapOfD(int altitude)
	{
		ControlConfig.Div.DEF_ROWSPACING = altitude;
	}
	/*TD*/
	public int getVerticalMarginOfT()
	{
		return ControlConfig.Td.DEF_PADDING_TOP;
	}
	public void setVerticalMarginOfT(int altitude)
	{
		// Writes the td defaults, which start at 0 for all four paddings.
		ControlConfig.Td.DEF_PADDING_TOP = altitude;
		ControlConfig.Td.DEF_PADDING_BOTTOM = altitude;
	}
	public int getHorizontalMarginOfT()
	{
		return ControlConfig.Td.DEF_PADDING_LEFT;
	}
	public void setHorizontalMarginOfT(int altitude)
	{
		ControlConfig.Td.DEF_PADDING_LEFT = altitude;
		ControlConfig.Td.DEF_PADDING_RIGHT = altitude;
	}
	public int getVerticalGapOfT()
	{
		return ControlConfig.Td.DEF_LINESPACING;
	}
	public void setVerticalGapOfT(int altitude)
	{
		// The td line spacing starts at 0, unlike the body, div and form defaults, which start at
		// 5.
		ControlConfig.Td.DEF_LINESPACING = altitude;
	}
	public int getHorizontalGapOfT()
	{
		return ControlConfig.Td.DEF_ROWSPACING;
	}
	public void setHorizontalGapOfT(int altitude)
	{
		ControlConfig.Td.DEF_ROWSPACING = altitude;
	}
	
	public void setRSACipherCerString(String cerString) {
		// Delegates straight to a static method on Encryptor. This instance keeps no copy of the
		// string.
		Encryptor.setRSACipherCerString(cerString);
	}
	
	public boolean isNoHttpsCertificate() {
		return noHttpsCertificate;
	}
	public void setNoHttpsCertificate(boolean httpsCertificate) {
		// Stores the argument as given, so passing true turns the noHttpsCertificate flag on.
		this.noHttpsCertificate = httpsCertificate;
	}

	public boolean isUseSM() {
		return useSM;
	}

	public void setUseSM(boolean useSM) {
		this.useSM = useSM;
		// Only a true value rewrites the paths. Passing false clears the flag, but the ClientHello
		// and Encryptor paths set by an earlier true call remain in place.
		if (this.useSM) {
			// These are static fields on ClientHello, so the new file names apply process-wide to
			// every later reader.
			ClientHello.CERTIFICATE_PATH = "rootCA/client_root_der";
			ClientHello.CERTIFICATE_FILENAME = "cert_sm.dat";
			ClientHello.PUBLIC_KEY_PATH = "pk_sm.dat";
			ClientHello.PRIVATE_KEY_PATH = "sk_sm.dat";
			Encryptor.setRSACipherCerFilePath("rootCA/A1Cert.crt");
		}
	}
	public void setPreResSecretKey(String key){
		// Passes the key straight to CryptoKeys.init. Nothing is stored on this instance.
		CryptoKeys.init(key);
	}
}
