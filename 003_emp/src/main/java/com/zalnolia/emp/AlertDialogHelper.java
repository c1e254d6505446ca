/*
 * Shows a non-cancellable alert dialog whose message and up to three button labels come from a
 * varargs list, and reports each press to a GUIFactory.GUIEventListener with a fixed button id: 1
 * for positive, 2 for neutral and 3 for negative. BaseButtonListener keeps the id and listener and
 * routes onClick into handleClick. ButtonListener then notifies the listener and dismisses the
 * dialog on a new thread.
 */
package com.zalnolia.emp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zalnolia.emp.gui.GUIFactory;
import com.zalnolia.emp.tool.EMPTips;

public class AlertDialogHelper {
	
	public static void showDialog(Activity  activity, GUIFactory.GUIEventListener listener, String... args){
		// With no arguments there is no message, so no dialog is built.
		if(args.length<=0){
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		builder.setTitle(EMPTips.getDialogTitleTip());
		builder.setMessage(args[0]);
		// A single argument gets the default OK label; e.g. args {msg, "Yes", "Later"} gives a
		// positive "Yes" and a neutral "Later", and no negative button.
		builder.setPositiveButton((args.length>=2)?args[1]:EMPTips.getDialogButtonOK(), 
				new ButtonListener(1, listener));
		
		if(args.length>2){
			builder.setNeutralButton(args[2], new ButtonListener(2, listener));
			if(args.length>3){
				builder.setNegativeButton(args[3], new ButtonListener(3, listener));
			}
		}
		// Nothing is shown while the activity is finishing, so no dialog is attached to a closing
		// window.
		if(!activity.isFinishing()){ 
			builder.show();
		} 
	}
	
	abstract static class BaseButtonListener implements DialogInterface.OnClickListener {

		private GUIFactory.GUIEventListener listener = null;
		private int buttonId = 0;
		
		public BaseButtonListener(int item, GUIFactory.GUIEventListener listener) {
			super();
			this.buttonId = item;
			this.listener = listener;
		}
	
		@Override
		final public void onClick(DialogInterface  dialog, int which) {
			handleClick(dialog, which, listener, buttonId);
		}
		
		abstract public void handleClick(DialogInterface dialog, int which, GUIFactory.GUIEventListener listener, int buttonId);
	}
	
	static class ButtonListener extends BaseButtonListener {
		public ButtonListener(int item, GUIFactory.GUIEventListener listener) {
			super(item, listener);
		}

		@Override
		public void handleClick(final DialogInterface dialog, int which, final GUIFactory.GUIEventListener listener, final int buttonId){
			(new Thread(){
				public void run(){
					if(listener!=null){
						listener.onClick(dialog, buttonId);
					}
					dialog.dismiss();
				}
			}).start();
		}
	}
}
