/*
 * Reads and changes device contacts for a page. open shows the system contact list, and
 * getCallbackHandler and returnResult carry results back to a script callback. add and delete work
 * directly on the contacts provider. Both first find a raw contact whose structured name has the
 * given first, middle and last names. They then insert, update or delete the phone, email and
 * postal data rows tied to that raw contact id. add returns the raw contact id or -1; delete
 * returns false only when an exception is thrown.
 */
package com.zalnolia.emp.js;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.webkit.WebView;

import com.zalnolia.emp.tool.Utils;

public class JsContact {
	private WebView webView = null;
	
	final String tagOne = "1";
	final String tagTwo = "2";
	final String tagThree = "3";
	final String tagFour = "4";
	
	public JsContact(WebView webView){
		this.webView = webView;
	}
	
	/**
	 * 激活通讯录
	 */
	public void open(String s) {		
		Context context = webView.getContext();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("content://contacts/people"));
		context.startActivity(intent);
	}
	
	/**
	 * The handler ContactPickerActivity answers through, on the main thread. what 1 carries the
	 * picked person in its data (firstName, middleName, lastName, phoneNumber, email, address):
	 * the page's callback gets callback(0, new Person(...)); what 2 (none picked) gives
	 * callback(1, null).
	 */
	public Handler getCallbackHandler(final String callback) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (Utils.isEmpty(callback)) {
					return;
				}
				// Every what other than 1, not only 2, leaves this failure result.
				String result = tagOne.concat(", null");
				if (msg.what == 1) {
					Bundle person = msg.getData();
					// Fields follow the fixed order the Person constructor is called with: first,
					// middle and last name, phone, email, address.
					result = "0, new Person(".concat(quote(person.getString("firstName"))).concat(", ")
							.concat(quote(person.getString("middleName"))).concat(", ")
							.concat(quote(person.getString("lastName"))).concat(", ")
							.concat(quote(person.getString("phoneNumber"))).concat(", ")
							.concat(quote(person.getString("email"))).concat(", ")
							.concat(quote(person.getString("address"))).concat(")");
				}
				webView.loadUrl("javascript: var contactcallback = ".concat(callback)
						.concat("; contactcallback(").concat(result).concat(");"));
			}
		};
	}

	/**
	 * Wraps s, passed through Utils.escapeJSComponent, in single quotes for use as a script string
	 * literal.
	 */
	private static String quote(String s) {
		return "'".concat(Utils.escapeJSComponent(s)).concat("'");
	}

	/**
	 * Calls the page's callback as callback(code) on the WebView's thread.
	 */
	public void returnResult(String callback, int code) {
		if (Utils.isEmpty(callback)) {
			return;
		}
		final String js = "javascript: var contactresult = ".concat(callback).concat("; contactresult(")
				.concat(String.valueOf(code)).concat(");");
		webView.post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(js);
			}
		});
	}

	/**
	 * arg0 to arg5 are the given, middle and family name, mobile number, work email and street. A
	 * match on all three names updates the existing raw contact's phone, email and postal rows in
	 * place. Otherwise a new raw contact is inserted and four data rows are added to it. Returns
	 * the raw contact id, or -1 if anything throws.
	 */
	public long add(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5) {
		ContentValues values = null;
		Cursor cursor = null;
		String sql_where_2 = null;
		long contactid = -1;
		try{
		
		Context context = webView.getContext();
		ContentResolver resolver = context.getContentResolver();
		values = new ContentValues();
		// 查找联系人中是否已有相同数据
		cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
			      new String[] { ContactsContract.Data.RAW_CONTACT_ID },
			      ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME + "=? AND " + 
			      ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME+ "=? AND " + 
			      ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME+ "=?",new String[] { arg0, arg1,arg2}, null);
		// Only the first matching row is used when several raw contacts share the same three
		// names.
		if (cursor.moveToFirst()) {//联系人已存在
			// 获取联系人的ID
			contactid = cursor.getInt(cursor.getColumnIndex("raw_contact_id"));
			// Each update is limited to this raw contact's rows of one MIME type, so the phone
			// update touches only phone rows, the email update only email rows, and so on. update
			// changes existing rows only.
			sql_where_2 = ContactsContract.Data.RAW_CONTACT_ID + " =? AND " 
					+ ContactsContract.Data.MIMETYPE + " =? ";

			// 添加电话信息
			values.clear();
			values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, arg3);
			values.put(ContactsContract.CommonDataKinds.Phone.TYPE,
					ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			resolver.update(ContactsContract.Data.CONTENT_URI,
					values,
					sql_where_2,
					new String[] { contactid + "",
							ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE });

			// 添加电子邮件信息
			values.clear();
			values.put(ContactsContract.CommonDataKinds.Email.DATA, arg4);
			values.put(ContactsContract.CommonDataKinds.Email.TYPE, 
					ContactsContract.CommonDataKinds.Email.TYPE_WORK);
			resolver.update(ContactsContract.Data.CONTENT_URI,
					values,
					sql_where_2,
					new String[] { contactid + "",
							ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE });

			// 添加地址信息
			values.clear();
			// Only STREET is set for the address; other postal columns keep their values.
			values.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, arg5);
			resolver.update(ContactsContract.Data.CONTENT_URI,
					values,
					sql_where_2,
					new String[] { contactid + "",
							ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE });

		} else {//添加联系人

			// 添加姓名信息
			contactid = ContentUris.parseId(context.getContentResolver()
					.insert(ContactsContract.RawContacts.CONTENT_URI, values));
			
			// One ContentValues object is reused for every row, so it is cleared and refilled
			// before each insert.
			values.clear();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, contactid);
			values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
			values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,arg0);
			values.put(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, arg1);
			values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, arg2);
			context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);

			// 添加电话信息
			values.clear();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, contactid);
			values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, arg3);
			values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);

			// 添加电子邮件信息
			values.clear();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, contactid);
			values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
			values.put(ContactsContract.CommonDataKinds.Email.DATA, arg4);
			values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
			context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);

			// 添加地址信息
			values.clear();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, contactid);
			values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
			values.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, arg5);
			context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
			
		}
		
		}catch (Exception e) {
			Utils.printException(e);
			return -1;
		}
		
		return contactid;
		
	}
	
	/**
	 * Finds the raw contact by the three names, as add does. With all six arguments non-empty it
	 * deletes every data row and then the raw contact itself. Otherwise it deletes, for the first
	 * matching raw contact, only the parts whose argument is non-empty. Returns true when nothing
	 * matched as well as when rows were deleted.
	 */
	public boolean delete(String arg0, String arg1,String arg2,
			String arg3, String arg4, String arg5) {
		ContentResolver resolver = webView.getContext().getContentResolver();
		Cursor cursor = null;
		try {
			cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
				      new String[] { ContactsContract.Data.RAW_CONTACT_ID },
				      ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME + "=? AND " + 
				      ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME + "=? AND " + 
				      ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME + "=?", 
				      new String[] { arg0, arg1,arg2}, null);
			// Stays 0 when nothing matches, and the full delete checks for 0 before removing
			// anything.
			int contactid = 0;
			if (cursor.moveToFirst()) {
				contactid = cursor.getInt(0);
				if(!Utils.isEmpty(arg0) && !Utils.isEmpty(arg1) 
						&& !Utils.isEmpty(arg2) && !Utils.isEmpty(arg3) 
						&& !Utils.isEmpty(arg4) && !Utils.isEmpty(arg5)){
					if(contactid != 0){
						// 删除联系人数据
						resolver.delete(
								ContactsContract.Data.CONTENT_URI,
								" raw_contact_id =?",
								new String[] { contactid + ""});
						//删除联系人
						resolver.delete(ContactsContract.RawContacts.CONTENT_URI, "_id =?",
								new String[] { contactid + ""});
					}
				}else{
					ContentValues values = new ContentValues();
					// 删除姓名信息
					if(!Utils.isEmpty(arg0)){
						values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, arg0);
					    resolver.delete(
					    	ContactsContract.Data.CONTENT_URI,
							" raw_contact_id=? and mimetype=? and " + 
							ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME + "=?",
							new String[] { contactid + "" ,
								ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
								arg0});
						values.clear();
					}
					if(!Utils.isEmpty(arg1)){ 
						values.put(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, arg1);
					    resolver.delete(
					    	ContactsContract.Data.CONTENT_URI,
							" raw_contact_id=? and mimetype=? and " + 
							ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME + "=?",
							new String[] { contactid + "",
								ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
								arg1});
						values.clear();
					}
					if(!Utils.isEmpty(arg2)){ 
						values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, arg2);
					    resolver.delete(
					    	ContactsContract.Data.CONTENT_URI,
							" raw_contact_id=? and mimetype=? and " + 
							ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME + "=?",
							new String[] { contactid + "",
								ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
								arg2});
						values.clear();
					}
					// 删除电话信息
					if(!Utils.isEmpty(arg3)){
						values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, arg3);
						// The phone row is matched by type (data2 is the type column, here
						// mobile), not by arg3, so any non-empty arg3 removes the contact's mobile
						// rows.
						resolver.delete(ContactsContract.Data.CONTENT_URI,
								" raw_contact_id=? and mimetype=? and data2=?",
								new String[] { contactid + "" ,
									ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
									ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE+""});
						values.clear();
					}

					// 删除电子邮件信息
					if(!Utils.isEmpty(arg4)){
						values.put(ContactsContract.CommonDataKinds.Email.DATA, arg4);
						// Likewise every work email row goes, whatever arg4 holds.
						resolver.delete(ContactsContract.Data.CONTENT_URI,
								" raw_contact_id=? and mimetype=? and data2=?",
								new String[] { contactid + "",
									ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
									ContactsContract.CommonDataKinds.Email.TYPE_WORK+""});
						values.clear();
					}

					// 删除地址信息
					if(!Utils.isEmpty(arg5)){
						values.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, arg5);
						// All postal rows of the contact are removed when arg5 is non-empty.
						resolver.delete(ContactsContract.Data.CONTENT_URI,
								" raw_contact_id=? and mimetype=? ",
								new String[] { contactid + "" ,
									ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE});
						values.clear();
					}
				}
			}
			
		} catch (Exception e) {
			Utils.printException(e);
			return false;
		} 
		
		return true;
	}

}
