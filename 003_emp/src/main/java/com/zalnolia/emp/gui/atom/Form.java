/*
 * Gathers values from the input views under a form element into a URL-encoded name=value query and
 * posts it to the form's action path on the configured server. The server's reply is then loaded
 * as the next page. init stores the element and the action. submit walks the DOM on a pool task,
 * finding each node's view through the "user_data_view" user data. reset walks the same tree to
 * empty text inputs. A loading popup is shown around the request when EMPConfig enables it.
 */
package com.zalnolia.emp.gui.atom;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalnolia.emp.TextProvider;
import com.zalnolia.emp.XmlInitializable;
import com.zalnolia.emp.dom.css.ComplexLayout;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.gui.GUIView;
import com.zalnolia.emp.net.CryptoHttpManager;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.EMPThreadPool;
import com.zalnolia.emp.security.Encryptor;
import com.zalnolia.emp.tool.ControlConfig;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Form extends AbsoluteLayout implements XmlInitializable, GUIView {
	
	/**
	 * Kept for CryptoHttpManager and Encryptor.encryptValue, which both need a Context.
	 */
	private Context context = null;
	// the action for submit
	public String mActionString = null;
	
	// for reset
	public Element mElement = null;
	
	public Form(Context context) {
		super(context);
		
		this.context = context;
		
		// The container does not take focus, so focus goes to the inputs it holds.
		setFocusable(false);
		setFocusableInTouchMode(false);
	}
	
	public void init(Element element) {
		mElement = element;
		mActionString = element.getAttribute("action");
	}
	
	@Override
	public void onBindElement(Element element) {
		
	}
	
	@Override
	public Layout onBuildLayout() {
		// The anonymous layout overrides adjustPosition to use adjustBlockPosition for placing the
		// form.
		Layout layout = new ComplexLayout(Utils.defaultToScreenPositive(ControlConfig.Form.DEF_WIDTH),
				Utils.defaultToScreenPositive(ControlConfig.Form.DEF_HEIGHT)) {
			
			@Override
			public void adjustPosition(Rect rRect, Rect lineRect, Rect safeRect) {
				adjustBlockPosition(rRect, lineRect, safeRect);
			}
			
		};
		
		// DEF_PADDING_LEFT is used for all four paddings.
		layout.setStyleByName("padding-left", String.valueOf(ControlConfig.Form.DEF_PADDING_LEFT));
		layout.setStyleByName("padding-top", String.valueOf(ControlConfig.Form.DEF_PADDING_LEFT));
		layout.setStyleByName("padding-right", String.valueOf(ControlConfig.Form.DEF_PADDING_LEFT));
		layout.setStyleByName("padding-bottom", String.valueOf(ControlConfig.Form.DEF_PADDING_LEFT));
		layout.setStyleByName("line-spacing", String.valueOf(ControlConfig.Form.DEF_LINESPACING));
		layout.setStyleByName("row-spacing", String.valueOf(ControlConfig.Form.DEF_ROWSPACING));
		
		return layout;
	}
	
	/**
	 * submit form, send form datas to server. form datas will be encode as a
	 * name=value pairs string
	 * 
	 * @param render
	 */
	public void submit(EMPRender render) {
		
		// A missing or empty action means no request. Otherwise a leading slash is ensured, so
		// "submit.do" becomes "/submit.do" and " /a " becomes "/a". The trimmed value is stored,
		// so repeated submits give the same path.
		if (null == mActionString || "".equals(mActionString)) return;
		mActionString = mActionString.trim().startsWith("/") ? mActionString.trim() : "/"
				+ mActionString.trim();
		
		final EMPRender finalRender = render;
		
		finalRender.runTask(new EMPThreadPool.Task(0) {
			private String result = "";
			
			@Override
			public void doRun() throws Exception {
				if (EMPConfig.newInstance().isShowLoading()) {
					finalRender.popupWindow(EMPConfig.newInstance().getLoadingPath(), EMPConfig.newInstance()
							.getLoadingTag(), 0, true);
				}
				// The static key and IV slots on Encryptor are reset before any field value passes
				// through Encryptor.encryptValue.
				Encryptor.KEYTEMP = null;
				Encryptor.IVTEMP = null;
				StringBuffer buffer = buildQuery(mElement, null, this);
				String requestData = buffer.toString();
				
				buffer.setLength(0);
				buffer = null;
				
				// appendPair always leaves a trailing "&", which is cut here: "a=1&b=2&" becomes
				// "a=1&b=2". A form with no fields sends "".
				if (requestData.endsWith("&")) {
					requestData = requestData.substring(0, requestData.lastIndexOf("&"));
				}
				
				CryptoHttpManager httpClient = new CryptoHttpManager(context);
				// The target is the configured server URI with the normalised action appended.
				Object oResponse = httpClient.sendPostRequest(
						EMPConfig.newInstance().getServerUri().concat(mActionString), requestData, true, null, null,
						this);
				// String and byte responses are accepted, with bytes decoded as UTF-8. Any other
				// type leaves result as "".
				if (oResponse instanceof String) {
					result = (String) oResponse;
				} else if (oResponse instanceof byte[]) {
					byte[] bResponse = (byte[]) oResponse;
					result = new String(bResponse, "UTF-8");
				}
			}
			
			@Override
			public void onSuccess() {
				super.onSuccess();
				// The response is added to the render's cache before it is loaded as the new page.
				finalRender.mCache.add(result);
				finalRender.load(result);
				if (EMPConfig.newInstance().isShowLoading()) {
					finalRender.hide(EMPConfig.newInstance().getLoadingTag(), 0);
				}
			}
			
			@Override
			public void onFailure() {
				super.onFailure();
				if (EMPConfig.newInstance().isShowLoading()) {
					finalRender.hide(EMPConfig.newInstance().getLoadingTag(), 0);
				}
			}
			
		});
	}
	
	public void reset() {
		clearInputs(mElement);
	}
	
	/**
	 * Recurses only through LinearLayout and AbsoluteLayout views and clears only EditText views.
	 * Checkboxes, radios, selects and hidden fields keep their state, and an element with no view
	 * ends that branch.
	 */
	private void clearInputs(Element element) {
		
		if (element == null) return;
		
		View dBase = (View) element.getUserData("user_data_view");
		
		if (dBase instanceof LinearLayout || dBase instanceof AbsoluteLayout) {
			NodeList nList = element.getChildNodes();
			for (int i = 0; i < nList.getLength(); i++) {
				if (nList.item(i).getNodeType() == Element.ELEMENT_NODE) {
					clearInputs((Element) nList.item(i));
				}
			}
		} else if (dBase instanceof EditText) {
			((EditText) dBase).setText("");
		}
	}
	
	// 线程里面调用此方法
	private StringBuffer buildQuery(Element element, StringBuffer sb, EMPThreadPool.Task task) {
		// Recurses through container views and appends one pair per field view. The first matching
		// instanceof branch decides which accessor is read. Checkbox, radio, segment and switch
		// fields add a pair only when checked.
		try {
			if (sb == null) sb = new StringBuffer();
			if (element == null) return sb;
			
			View dBase = (View) element.getUserData("user_data_view");
			
			// InputHidden is excluded from the container branch so it is handled as a field.
			if ((dBase instanceof LinearLayout || dBase instanceof AbsoluteLayout) && !(dBase instanceof InputHidden)) {
				NodeList nList = element.getChildNodes();
				for (int i = 0; i < nList.getLength(); i++) {
					if (nList.item(i).getNodeType() == Element.ELEMENT_NODE) {
						sb = buildQuery((Element) nList.item(i), sb, task);
					}
				}
			} else {
				String name = element.getAttribute("name");
				
				if (dBase instanceof InputPassword) {
					String value = ((InputPassword) dBase).getResult();
					sb = appendPair(sb, name, encodeValue(element, value != null ? value.trim() : "", task));
					
				} else if (dBase instanceof InputText) {
					String value = ((InputText) dBase).getResult();
					sb = appendPair(sb, name, encodeValue(element, value != null ? value.trim() : "", task));
					
				} else if (dBase instanceof TextArea) {
					Object value = ((TextArea) dBase).getText();
					sb = appendPair(sb, name, encodeValue(element, value != null ? value.toString().trim() : "", task));
					
				} else if (dBase instanceof InputCheckbox) {
					if (((InputCheckbox) dBase).isChecked()) {
						String value = ((InputCheckbox) dBase).getValue();
						sb = appendPair(sb, name, encodeValue(element, value != null ? value.trim() : "", task));
					}
					
				} else if (dBase instanceof InputRadio) {
					if (((InputRadio) dBase).isChecked()) {
						String value = ((InputRadio) dBase).getValue();
						sb = appendPair(sb, name, encodeValue(element, value != null ? value.trim() : "", task));
					}
					
				} else if (dBase instanceof Select) {
					String value = ((Select) dBase).getSelectedOptionValue();
					// Select values are not trimmed, unlike text inputs.
					sb = appendPair(sb, name, encodeValue(element, value != null ? value : "", task));
					
				} else if (dBase instanceof InputHidden) {
					// The hidden value comes from the element's value attribute, not from the
					// view, and is not trimmed.
					String value = element.getAttribute("value");
					sb = appendPair(sb, name, encodeValue(element, value, task));				
				} else if (dBase instanceof InputSegment) {
					if (((InputSegment) dBase).isChecked()) {
						String value = ((InputSegment) dBase).getValue();
						sb = appendPair(sb, name, encodeValue(element, value != null ? value.trim() : "", task));
					}
				} else if (dBase instanceof InputSwitch) {
					if (((InputSwitch) dBase).isChecked()) {
						String value = ((InputSwitch) dBase).getValue();
						sb = appendPair(sb, name, encodeValue(element, value, task));
					}
				}else if (dBase instanceof InputElevator) {
					String value = ((InputElevator) dBase).getText()==null?"":((InputElevator) dBase).getText().toString();
					sb = appendPair(sb, name, encodeValue(element, value != null ? value.trim() : "", task));
				} else if (dBase instanceof TextProvider) {
					String value = ((TextProvider) dBase).getText();
					sb = appendPair(sb, name, encodeValue(element, value != null ? value.trim() : "", task));					
				}
			}
		} catch (Exception e) {
			// An exception, for example from encryption, is printed and the buffer is returned
			// with the pairs gathered so far. Because each recursion level catches its own
			// exceptions, sibling fields are still collected.
			Utils.printException(e);
		}
		
		return sb;
	}
	
	private String encodeValue(Element element, String value, EMPThreadPool.Task task) throws Exception {
		// Both "encryptmode" and "encryptMode" attributes are accepted. The value is encrypted by
		// Encryptor.encryptValue according to that mode and then escaped with
		// Utils.escapeURIComponent.
		String encryptMode = element.getAttribute("encryptmode");
		if(Utils.isEmpty(encryptMode)) encryptMode = element.getAttribute("encryptMode");
		return Utils.escapeURIComponent(Encryptor.encryptValue(context, encryptMode, value, task));
	}
	
	private StringBuffer appendPair(StringBuffer sb, String name, String value) {
		// Only the value is escaped by the caller; the name is appended as it is.
		return sb.append(name).append("=").append(value).append("&");
	}
	
}
