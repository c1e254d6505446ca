/*
 * Shows one option of a Select as a single-line, end-ellipsized, non-interactive text view. init
 * reads the element's trimmed text, then finds the parent Select through the parent element's
 * "user_data_view" user data. That means the Select must be initialized and registered before its
 * options. Selection state lives in the element's "selected" attribute, while the parent Select
 * tracks which option is current and shown. initProperty records an initial selected value, and
 * resetProperty reapplies it through the parent.
 */
package com.zalnolia.emp.gui.atom;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.zalnolia.emp.PropertyCapable;
import com.zalnolia.emp.XmlInitializable;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.dom.css.OptionLayout;
import com.zalnolia.emp.gui.GUIPropertyAdjustment;
import com.zalnolia.emp.gui.GUIView;
import com.zalnolia.emp.gui.Property;
import com.zalnolia.emp.gui.atom.keyboard.helper.SelectKeyboardHelper;
import com.zalnolia.emp.tool.Utils;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class Option extends TextView implements XmlInitializable,
		PropertyCapable, GUIPropertyAdjustment,GUIView,Property {

	protected Select mSelect = null;
	protected Element mElement = null;
	protected Layout mLayout = null;
	protected SelectKeyboardHelper  mSelectKeyBoard;

	/**
	 * Holds the recorded initial properties; only "selected" is ever stored, and the map stays
	 * null until the first initProperty.
	 */
	private Map initProperties = null;

	public Option(Context context) {
		super(context);

		setEnabled(false);
		setFocusable(false);
		setFocusableInTouchMode(false);
		
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.END);
	}
	
	@Override
	public void init(Element element) {
		mElement = element;
		// Unlike Label, the text is only trimmed; it is stored as the text attribute and shown.
		String text = element.getTextContent().trim();
		mElement.setAttribute("text", text);
		setText(text);
		// The parent element's view must be a Select whose init already created its keyboard
		// helper, because the OptionLayout is built with it.
		mSelect = (Select)((Element)mElement.getParentNode()).getUserData("user_data_view");
		mSelectKeyBoard = mSelect.getSelectKeyBoard();
		mLayout = new OptionLayout(this , null ,mSelectKeyBoard );
	}
	
	@Override
	public void onBindElement(Element element) {
		
	}

	@Override
	public Layout onBuildLayout() {
		return mLayout;
	}

	public Element getElement() {
		return mElement;
	}
	
	@Override
	public boolean setPropertyByName(String property, String value)  {
		// Changes only the shown text, not the attribute, and always returns false; property must
		// not be null.
		if (property.equals("text")) {
			setText(value);
		}
		return false;
	}

	@Override
	public String getPropertyValue(String property) {
		return null;
	}

	public boolean isSelected() {
		// True only when the attribute is exactly "selected".
		return "selected".equals(mElement.getAttribute("selected"));
	}
	
	/**
	 * Clicking the option that is already selected is ignored and returns false without firing a
	 * click.
	 */
	public boolean performClick(Option selectedOption){
		if(this == selectedOption){
			return false;
		}else{
			return super.performClick();
		}
	}

	/**
	 * Deselecting removes the attribute rather than setting another value, so isSelected becomes
	 * false.
	 */
	public void setSelected(boolean selected) {
		if (selected) {
			mElement.setAttribute("selected", "selected");
		} else {
			mElement.removeAttribute("selected");
		}
	}
	
	/**
	 * Updates only the attribute; the shown text is unchanged.
	 */
	protected void setTextContent(String text){
		mElement.setAttribute("text", text);
	}
	
	protected String getTextContent() {
		return mElement.getAttribute("text");
	}
	
	protected void setValue(String value) {
		mElement.setAttribute("value", value);
	}
	
	protected String getValue() {
		return mElement.getAttribute("value");
	}

	@Override
	public boolean luaPropertyAdjustment(final String property, String value) {
		if (Utils.isEmpty(property))
			return false;
		// Only selected="selected" acts. It moves the selected attribute from the parent's current
		// option to this one and makes this the parent's current option, and it always returns
		// false.
		if (property.equals("selected") && "selected".equals(value)) {
			final Select select = (Select) ((Element) mElement.getParentNode())
					.getUserData("user_data_view");

				if (this.equals(select.mSelectOption))
					return false;

				// The old option's attribute is cleared before this one is set, so only one option
				// is marked in the DOM.
				if (select.mSelectOption != null)
					select.mSelectOption.setSelected(false);
				this.setSelected(true);
				// Scripts and compose run this off the UI thread, so the shown child is swapped there.
				select.post(new Runnable() {
					@Override
					public void run() {
						select.setSelectedOption(Option.this);
					}
				});

		}

		return false;
	}

	@Override
	public void initProperty(String property, String value) {
		// Any property other than "selected" is ignored.
		if (property.equals("selected")) {
			if (initProperties == null){
				initProperties = new HashMap();
			} 
			initProperties.put(property, value);
		}
	}

	@Override
	public void resetProperty() {
		// Only the presence of the key matters, not its value; setSelectedOption does nothing if
		// this option is already current.
		if (initProperties != null && initProperties.containsKey("selected")) {
			Select select = (Select)mElement.getParentNode().getUserData("user_data_view");
			if (select != null) {
				select.setSelectedOption(this);
			}
		}
	}

	public String getInitProperty(String property) {
		// Returns "" when nothing was recorded, but null when the map exists without the key.
		return initProperties == null ? "" : (String) initProperties.get(property);
	}
}
