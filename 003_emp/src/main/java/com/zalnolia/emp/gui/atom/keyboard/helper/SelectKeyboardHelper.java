/*
 * Builds, once in the constructor, an option list for a Select view from itemList through an
 * OptionListAdapter. The list is wrapped in a focusable popup one third of the screen high. Item
 * clicks go directly to the Select view, so it must implement AdapterView.OnItemClickListener or
 * the cast in createListView fails. Opening highlights selectedItemIndex and reports onOpen. Any
 * dismissal, whether by an outside touch, the back key or closeKeyBoard, reports onClose through
 * the dismiss listener.
 */
package com.zalnolia.emp.gui.atom.keyboard.helper;

import android.app.Activity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.zalnolia.emp.HighlightListView;
import com.zalnolia.emp.OptionListAdapter;
import com.zalnolia.emp.dom.Screen;
import com.zalnolia.emp.gui.atom.Option;
import com.zalnolia.emp.gui.atom.Select;

import java.util.List;

import org.w3c.dom.Element;

/**
 * EMPSelectBoard键盘工具类
 */
public class SelectKeyboardHelper extends EMPKeyboardHelper{
	
	private PopupWindow popupWindow = null;
	private HighlightListView listView = null;//选择面板
	private OptionListAdapter adapter = null;
	/**
	 * Package-private raw list that the adapter reads in createListView.
	 */
	List itemList = null;
	
	private int selectedItemIndex = 0;
	/**
	 * Latched by the first call to isSetOptStyle and never reset afterwards.
	 */
	private Option selectedOption = null;

	/**
	 * 构造方法
	 */
	public SelectKeyboardHelper(Activity mActivity,Element mElement,Select mView,
			List itemList) {
		this.mActivity = mActivity;
		this.mElement = mElement;
		this.mView = mView;
		// This must be assigned before createListView, which passes itemList to the adapter.
		this.itemList = itemList;
		this.listView = createListView(); // 创建选择面板
		// Layout params are set before createPopupWindow, which reads the popup width and height
		// from them.
		listView.setLayoutParams(new  FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Screen.mHeight/3)); // 设置高度
		this.popupWindow = createPopupWindow(listView);
	}
	
	public int getSelectedItemIndex() {
		return selectedItemIndex;
	}

	public void setSelectedItemIndex(int selectedItemIndex) {
		this.selectedItemIndex = selectedItemIndex;
	}
	
	public void setStyleIntoBaleRepository(String key,Object styleValue){
		// The adapter exists once the constructor has run, so this works only after construction.
		adapter.setStyle(key,styleValue);
	}
	
	@Override
	public boolean isOpened() {
		return popupWindow.isShowing();
	}

	@Override
	public void openKeyboard() {
		if(listView==null || popupWindow==null) return;
		// The highlight is reapplied on each open from whatever index the owner last set.
		listView.setHighlightIndex(selectedItemIndex);
		popupWindow.showAtLocation(mView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		onOpen();
	}
	
	@Override
	public void closeKeyBoard(){
		popupWindow.dismiss();
	}
	
	@Override
	public String getKeyBoardName() {
		return "EMPSelectKeyBoard";
	}
	
	/**
	 * 创建数据面板
	 * @param view 面板内容
	 */
	private PopupWindow createPopupWindow(View view){
		// The last argument makes the popup focusable, so the list can receive the back key
		// handled below.
		PopupWindow pw = new PopupWindow(view, view.getLayoutParams().width, view.getLayoutParams().height,true);
		// 点击页面其他地方可以消失
		pw.setOutsideTouchable(true);
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		// 点击‘返回键’可以隐藏
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only back is consumed; returning false lets other keys reach the list.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					closeKeyBoard();
					return true;
				}
				return false;
			}
		});
		// Every way of closing ends in this listener, so onClose is reported once per dismissal.
		pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				onClose();
			}
		});
		pw.setAnimationStyle(android.R.style.Animation_InputMethod);
		return pw;
	}
	
	@SuppressWarnings("deprecation")
	private HighlightListView createListView(){
		final HighlightListView listView = new HighlightListView(mActivity.getApplicationContext());
		adapter = new OptionListAdapter(mActivity.getApplicationContext(), itemList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener((AdapterView.OnItemClickListener)mView);
		return listView;
	}

	/**
	 * The first option passed becomes the selected one, and the check compares references. Calls
	 * with A, B, then A return true, false, true.
	 */
	public boolean isSetOptStyle(Option opt){
		if(selectedOption == null)
			selectedOption = opt;
		return selectedOption == opt;
	}

}
