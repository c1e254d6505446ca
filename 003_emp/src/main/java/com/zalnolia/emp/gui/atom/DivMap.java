/*
 * Embeds the map view owned by the hosting EMPActivity into a page element, and offers map type
 * switching, gesture toggles, annotation markers and a centre marker. initRealView must run before
 * the other methods can act: it fetches the map and its UiSettings, moves the view under this
 * container, and starts a GPS lookup whose callback fills mUserLocation. While aMap or mUiSettings
 * is null, the methods that use them return without doing anything. That happens when the activity
 * has no map view or EMPConfig.isEmpMap() is false. The lookup is stopped when the window becomes
 * GONE.
 */
package com.zalnolia.emp.gui.atom;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.overlay.PoiOverlay;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.zalnolia.emp.CompletionCallback;
import com.zalnolia.emp.android.EMPActivity;
import com.zalnolia.emp.device.gps.EMPGPS;
import com.zalnolia.emp.dom.css.ComplexLayout;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.gui.GUIRealView;
import com.zalnolia.emp.gui.GUIView;
import com.zalnolia.emp.lua.java.CLEntity;
import com.zalnolia.emp.tool.ControlConfig;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.Utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class DivMap extends FrameLayout implements GUIRealView, GUIView {
	
	//地图类型code
	protected final String MAP_TYPE_ROAD = "road";
	protected final String MAP_TYPE_SATELLITE = "satellite";
	protected final String MAP_TYPE_OTHER = "other";
	
	//地图组件
	protected MapView mMapView = null;
	//地图控制器
	protected AMap aMap = null;
	//ui控制器
	protected UiSettings mUiSettings = null;
	
	//地图定位对象
	public EMPGPS mEMPGPS = null;
	
	//添加点的集合
	protected List mAddList = null;
	//中心点集合
	protected List mCenterList = null;
	//用户位置信息
	public Object[] mUserLocation = null;
	
	/**
	 * mUserLocation starts as {0.0, 0.0, "", ""}, which is latitude, longitude, label and a fourth
	 * slot. The GPS callback overwrites only the first three, so until it fires getUserLocation
	 * returns these defaults.
	 */
	public DivMap(Context context) {
		super(context);
		mUserLocation = new Object[]{0.0, 0.0, "",""};
	}
	
	@Override
	public void onBindElement(Element element) {
		
	}

	@Override
	public Layout onBuildLayout() {
		// Default width and height from ControlConfig are converted by
		// Utils.defaultToScreenPositive before being used as the initial layout size.
		Layout complexLayout = new ComplexLayout(Utils.defaultToScreenPositive(ControlConfig.DivMap.DEF_WIDTH),
				Utils.defaultToScreenPositive(ControlConfig.DivMap.DEF_HEIGHT));
		
		return complexLayout;
	}
	
	@Override
	public void initRealView(Context context) {
		mMapView = ((EMPActivity)context).getMapView();
		
		// An early return leaves aMap, mUiSettings and mEMPGPS unset. Every later setter then
		// becomes a no-op and the user location keeps its zero defaults.
		if(mMapView == null || !EMPConfig.newInstance().isEmpMap()){
			return;
		}
		
		aMap = mMapView.getMap();
		// The MapView comes from the activity rather than being created here, so clear() removes
		// markers and overlays drawn by whatever used the map before.
		aMap.clear();
		// 获取UiSettings类对象
		mUiSettings = aMap.getUiSettings();
		
		// A view can have only one parent, so the map is detached from a previous DivMap before
		// addView attaches it here.
		if(mMapView.getParent() != null && mMapView.getParent() instanceof DivMap){
			ViewGroup parent = (ViewGroup) mMapView.getParent();
			parent.removeView(mMapView);
		}
		
		addView(mMapView);
		
		// The GPS object is created lazily. onWindowVisibilityChanged nulls it on GONE, so a later
		// initRealView starts with a fresh one.
		if(mEMPGPS == null){
			mEMPGPS = new EMPGPS();
		}
		
		// The callback writes into the shared mUserLocation array, and index 2 becomes the fixed
		// label "当前位置".
		mEMPGPS.startLocation(context, new CompletionCallback() {
			
			@Override
			public void onComplete() {
				double latitude = mEMPGPS.getLatitude();
				double longitude = mEMPGPS.getLongitude();
				mUserLocation[0] = latitude;
				mUserLocation[1] = longitude;
				mUserLocation[2] = "当前位置";
			}
		});
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// On ACTION_DOWN the ancestors are asked not to intercept, so a scrolling container does
		// not take over map drags. UP and CANCEL release that request. The return value is left to
		// super, so the map child still receives the gesture.
		ViewParent parent = getParent();
		
		switch (event.getAction()) {
			
			case MotionEvent.ACTION_DOWN:
				parent.requestDisallowInterceptTouchEvent(true);
				break;
				
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				parent.requestDisallowInterceptTouchEvent(false);
				break;
				
			default:
				break;
		}
		return super.onInterceptTouchEvent(event);
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		// Only GONE stops location updates; INVISIBLE leaves them running.
		if (visibility == View.GONE) {
			if (mEMPGPS != null) {
				mEMPGPS.stopLocation();
				mEMPGPS = null;
			}
		}
	}
	
	/**
	 * 改变地图类型
	 * @param typeCode
	 */
	public void setMapType(String typeCode){
		// The map is first reset to the normal type with traffic off, so each call starts from a
		// plain road map. For example, "satellite" followed by "other" gives traffic on the normal
		// map, not satellite plus traffic. "road" or an unknown code leaves the plain map. A null
		// typeCode throws NullPointerException at equalsIgnoreCase.
		if(aMap == null){
			return;
		}
		
		if (aMap.getMapType() == AMap.MAP_TYPE_SATELLITE) {
			aMap.setMapType(AMap.MAP_TYPE_NORMAL);
		}
		
		if (aMap.isTrafficEnabled()) {
			aMap.setTrafficEnabled(false);
		}
		
		if(typeCode.equalsIgnoreCase(MAP_TYPE_ROAD)){
			//道路图
		}else if(typeCode.equalsIgnoreCase(MAP_TYPE_SATELLITE)){
			//卫星图
			aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
		}else if(typeCode.equalsIgnoreCase(MAP_TYPE_OTHER)){
			//交通图
			aMap.setTrafficEnabled(true);
		}
	}
	
	/**
	 * 设置地图能否拖动
	 * @param scroll
	 */
	public void setMapScrollEnabled(boolean scroll){
		// Has no effect before initRealView has obtained mUiSettings.
		if(mUiSettings != null){
			mUiSettings.setScrollGesturesEnabled(scroll);
		}
	}
	
	/**
	 * 设置地图能否缩放
	 * @param zoom
	 */
	public void setMapZoomEnabled(boolean zoom){
		// A single flag controls both the on-screen zoom buttons and pinch zooming.
		if(mUiSettings != null && aMap != null){
			// 设置地图默认的缩放按钮是否显示
			mUiSettings.setZoomControlsEnabled(zoom);
			// 设置地图默认的手势或多点触控模式的缩放是否可用
			mUiSettings.setZoomGesturesEnabled(zoom);
		}
	}
	
	/**
	 * Appends the point to mAddList and draws an overlay over the whole list. If aMap is null the
	 * point is not recorded either, so getAllAnnotations will not return it.
	 */
	public void addAnnotation(double lat,double lon,String title,String subTitle){
		if(aMap == null){
			return;
		}
		//POI(Point of Interest)地址
		LatLonPoint latLonPoint = new LatLonPoint(lat, lon);
		// Every item gets the same id "id"; only coordinates, title and snippet tell them apart.
		PoiItem poiItem = new PoiItem("id", latLonPoint, title, subTitle);
		
		if(mAddList == null){
			mAddList = new ArrayList();
		}
		
		mAddList.add(poiItem);
		//覆盖物
		PoiOverlay userOverlay = new PoiOverlay(aMap, mAddList);
		userOverlay.addToMap();
		aMap.invalidate();
	}
	/*
	 * 获取用户位置信息
	 */
	public Object[] getUserLocation(){
		// Returns the field itself, so later GPS callbacks become visible through an array that
		// was returned earlier.
		return mUserLocation;
	}
	/**
	 * 获取地图所有标注点
	 * @return
	 */
	public CLEntity getAllAnnotations(){
		// Converts only points recorded by addAnnotation into CLEntity items with keys lat, lon,
		// title and subtitle. Centre markers from setCenter are not included. If nothing was
		// added, the result is an empty entity.
		CLEntity data = new CLEntity();
		double lat = 0;
		double lon = 0;
		String title = "";
		String subTitle = "";
		PoiItem oneMapItem = null;
		
		int size = 0;
		if(mAddList != null){
			size = mAddList.size();
		}

		CLEntity item = null;
		for(int i = 0;i < size;i++){
			oneMapItem = (PoiItem) mAddList.get(i);
			
			lat = oneMapItem.getLatLonPoint().getLatitude();
			lon = oneMapItem.getLatLonPoint().getLongitude();
			title = oneMapItem.getTitle();
			subTitle = oneMapItem.getSnippet();
			
			item = new CLEntity();
			item.put("lat", lat);
			item.put("lon", lon);
			// Titles and snippets that Utils.isEmpty treats as empty are stored as "".
			item.put("title", Utils.isEmpty(title) ? "" : title);
			item.put("subtitle", Utils.isEmpty(subTitle) ? "" : subTitle);
			
			// Each item is put with a null key, and its position comes from the loop over
			// mAddList.
			data.put(null, item);
		}
		
		return data;
	}
	
	/**
	 * 设置地图中心点
	 * @param lat
	 * @param lon
	 */
	public void setCenter(double lat, double lon){
		// Each call adds another centre marker without removing earlier ones, and these markers
		// are not kept in mAddList.
		if(aMap == null){
			return;
		}
		
		LatLng centerLocation = new LatLng(lat,lon);

		 MarkerOptions markerOptions = new MarkerOptions();
		 // The marker icon is looked up by resource name "map_marker_center" in the drawable
		 // folder.
		 int resID = Utils.getResourcesId(getContext(), "map_marker_center", "drawable");
		 markerOptions.icon(BitmapDescriptorFactory.fromResource(resID));
		 markerOptions.position(centerLocation);
		 markerOptions.snippet("当前位置:经度:" + centerLocation.longitude + "，纬度:" + centerLocation.latitude);
		 aMap.addMarker(markerOptions);
		 // CameraPosition(target, zoom, tilt, bearing) moves the camera to zoom 13, 30 degrees of
		 // tilt and north-up.
		 aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(centerLocation, 13, 30, 0)));
	}
}
