/*
 * Shows a shared date input board as a popup under a form element's text view and preloads it with
 * currentDateInfo parsed by showFormat. Before showing, it computes a scroll distance from the
 * view, the element and the board height, scrolls the form by it and stores it as the board's
 * mode. On dismiss it scrolls back and then reports onClose.
 */
package com.zalnolia.emp.gui.atom.keyboard.helper;

import android.app.Activity;
import android.view.Gravity;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalnolia.emp.gui.atom.keyboard.DateInputBoard;

import org.w3c.dom.Element;

/**
 * 日期键盘工具类
 */
public class DataInputBoardHelper extends EMPKeyboardHelper{
	
	/**
	 * This field is static, so each constructor replaces it. Every helper instance, including the
	 * dismiss listener, then works on the board stored by the most recently built helper.
	 */
	private static DateInputBoard dateInputBoard;
	
	private String showFormat="yyyyMMdd";
	private String currentDateInfo = null;
	
	public DataInputBoardHelper(Activity mActivity,Element mElement,TextView mView) {
		dateInputBoard = DateInputBoard.getInstance(mActivity.getApplicationContext());
		this.mActivity = mActivity;
		this.mElement = mElement;
		this.mView = mView;
	}
	
	public void setShowFormat(String showFormat) {
		this.showFormat = showFormat;
	}
	
	public void setCurrentDateInfo(String currentDateInfo) {
		this.currentDateInfo = currentDateInfo;
	}
	
	@Override
	public boolean isOpened() {
		return dateInputBoard.isShowing();
	}
	
	@Override
	public void openKeyboard() {
		// If any of the three references is null, the method returns before onOpen, so no open is
		// reported.
		if(mElement==null || mView==null || mActivity==null) return;
		dateInputBoard.setTargetView((TextView)mView);
		// 显示已有日期
		dateInputBoard.setDateFromString(currentDateInfo, showFormat);
		dateInputBoard.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				// 表单滚动
				if (DataInputBoardHelper.getDateInputBoard().getMode() != 0) {
					KeyBoardUtils.scroll(-DataInputBoardHelper.getDateInputBoard().getMode(), mElement);
					DataInputBoardHelper.getDateInputBoard().setMode(0);
				}
				onClose();
			}
		});
		dateInputBoard.setResultListener(new DateInputBoard.OnResultListener(){
			public void onResult(String result) {
				if(result.equals("cancel")){
					//取消
					onKeyDown("cancle");
				}else if(result.equals("confirm")){
					//确认
					onKeyDown("cancle");
				}
			}
		});
		// 表单滚动
		int scrollDist = KeyBoardUtils.computeScrollDistance(mView,mElement,dateInputBoard.getHeight());
		// The distance is stored before scrolling so the dismiss listener can reverse it; 0 means
		// no scroll happened.
		dateInputBoard.setMode(scrollDist);
		if (scrollDist != 0) {
			KeyBoardUtils.scroll(scrollDist, mElement);
		}
		dateInputBoard.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		onOpen();
	}
	
	@Override
	public void closeKeyBoard() {
		dateInputBoard.dismissBoard();
	}
	
	@Override
	public String getKeyBoardName() {
		return "EMPDataKeyBoard";
	}
	
	public static DateInputBoard getDateInputBoard(){
		return dateInputBoard;
	}
}
