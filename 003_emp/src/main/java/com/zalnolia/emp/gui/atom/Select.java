/*
 * Shows only the current option as its single child and opens a keyboard-style picker when
 * clicked. init collects the child elements into mOptionList and creates the picker helper. Each
 * Option then finds this Select through user data and is offered to addView, which keeps only the
 * first option or one marked selected. selfClick opens the picker at the current index.
 * onItemClick swaps the shown option, updates every option's selected attribute through the
 * layout's repository adjustment, runs SelectClickTask on the UI thread and closes the picker.
 * Alignment and font styles set on the Select are passed on to the options.
 */
package com.zalnolia.emp.gui.atom;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.zalnolia.emp.ElementIndexer;
import com.zalnolia.emp.SelectClickTask;
import com.zalnolia.emp.XmlInitializable;
import com.zalnolia.emp.PropertyCapable;
import com.zalnolia.emp.android.AndroidEMPBuilder;
import com.zalnolia.emp.dom.BaleRepository;
import com.zalnolia.emp.dom.css.BgStyle;
import com.zalnolia.emp.dom.css.ComplexLayout;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.dom.css.OptionLayout;
import com.zalnolia.emp.dom.css.Style;
import com.zalnolia.emp.gui.GUIPropertyAdjustment;
import com.zalnolia.emp.gui.GUISelfOnClick;
import com.zalnolia.emp.gui.GUIView;
import com.zalnolia.emp.gui.Property;
import com.zalnolia.emp.gui.atom.keyboard.helper.RYTKeyboardManager;
import com.zalnolia.emp.gui.atom.keyboard.helper.SelectKeyboardHelper;
import com.zalnolia.emp.gui.atom.property.PropertyBorder;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.compose.RepositoryAdjustTask;
import com.zalnolia.emp.tool.ControlConfig;
import com.zalnolia.emp.tool.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Select extends FrameLayout implements
		AdapterView.OnItemClickListener, XmlInitializable,
		PropertyCapable, GUIPropertyAdjustment, GUISelfOnClick, GUIView,Property {

	protected Activity mActivity;
	protected Element mElement = null;
	public Layout mLayout = null;
	/**
	 * Holds option Elements, not views; each view is reached through the element's
	 * "user_data_view" user data.
	 */
	public List mOptionList = null;
	/**
	 * The current option, which is also the only child view.
	 */
	public Option mSelectOption = null;
	protected RYTKeyboardManager mKeyBoardManager = RYTKeyboardManager.getInstance();
	protected SelectKeyboardHelper  mSelectKeyBoard;

	public Select(Context context) {
		super(context);
		setEnabled(true);
		mOptionList = new ArrayList();
		// The context must be an Activity, or this cast throws ClassCastException.
		mActivity = (Activity)context;
	}

	@Override
	public void init(Element elem) {
		mElement = elem;
		initOptionList();
		mSelectKeyBoard = new SelectKeyboardHelper(mActivity,mElement,this,mOptionList);
	}
	
	@Override
	public void onBindElement(Element element) {
		
	}

	/**
	 * Fills the list only when it is empty, so repeated calls from selfClick add nothing twice;
	 * after removeAllViews it is refilled.
	 */
	protected void initOptionList() {
		if (mOptionList.isEmpty()) {
			Node node;
			NodeList childNodes = mElement.getChildNodes();
			int length = childNodes.getLength();
			
			// With a single child, that child is collected only if
			// ElementIndexer.isSingleElementList accepts the list.
			if (length > 1 || ElementIndexer.isSingleElementList(childNodes)) {
				int nodeType;
				Element element = null;
				for (int i = 0; i < length; i++) {
					node = childNodes.item(i);
					nodeType = node.getNodeType();
					// Text nodes between options are skipped; only element children become
					// entries.
					if (nodeType == Node.ELEMENT_NODE) {
						element = (Element) node;
						mOptionList.add(element);
					}
				}
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		// Every touch is intercepted, so option children never receive touches and the Select
		// handles them itself.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// A disabled select consumes no touch.
		if (!isEnabled())
			return false;

		return super.onTouchEvent(event);
	}

	@Override
	public void addView(View v) {

		// Non-Option views are dropped. The first option is shown, and a later one replaces it
		// only if it is marked selected. Example: A, B(selected), C shows B.
		if (v instanceof Option) {
			Option o = (Option) v;
			if (getChildCount() == 0 || o.isSelected()) {
				removeView(mSelectOption);
				mSelectOption = o;
				super.addView(mSelectOption);
			}
		}
	}

	@Override
	public void removeAllViews() {

		super.removeAllViews();
		mOptionList.clear();
	}

	@Override
	public Layout onBuildLayout() {
		// A new layout is built on each call and kept in mLayout, which onItemClick uses for its
		// repository adjustment.
		mLayout = new ComplexLayout(
			Utils.defaultToScreenPositive(ControlConfig.Select.DEF_WIDTH),
			Utils.defaultToScreenPositive(ControlConfig.Select.DEF_HEIGHT)) {
			@Override
			public Style setStyleByName(String property , String value) {
				Style s = super.setStyleByName(property, value);
				if(s != null)
					return s;
				
				// text-align is handled only when the parent layout did not recognize the
				// property; an unknown value keeps LEFT.
				if(property.equalsIgnoreCase("text-align")){
					int align = Gravity.LEFT;
					
					if("center".equals(value)){
						align = Gravity.CENTER;
					}else if("right".equals(value)){
						align = Gravity.RIGHT;
					}else if("left".equals(value)){
						align = Gravity.LEFT;
					}
					
					setEffect(2);
					baleStyle(property , align);
					return this;
				}
				
				return null;
			}
			
			@Override
			public void copy(Layout src){
				// Only non-empty font colour, size, weight and style are copied, and only into an
				// OptionLayout.
				if(src instanceof OptionLayout){
					OptionLayout target = (OptionLayout)src;
					if(!Utils.isEmpty(mFontColor)){
						target.superSetStyleByName("color", mFontColor);
					}
					
					if(!Utils.isEmpty(mFontSize)){
						target.superSetStyleByName("font-size", mFontSize);
					}
					
					if(!Utils.isEmpty(mFontWeight)){
						target.superSetStyleByName("font-weight", mFontWeight);
					}
					
					if(!Utils.isEmpty(mFontStyle)){
						target.superSetStyleByName("font-style", mFontStyle);
					}
				}
			}
			
			@Override
			public void onApplyStyle(Element e, View v , BaleRepository repo){
				super.onApplyStyle(e, v, repo);
				
				// The stored alignment is combined with CENTER_VERTICAL and applied to every
				// option's gravity.
				if(repo.containsKey("text-align")){
					for(int i = 0; i< mOptionList.size(); i++){
						((Option)((Element)mOptionList.get(i)).getUserData("user_data_view")).setGravity(Gravity.CENTER_VERTICAL | repo.getInt("text-align"));
					}
				}
			}
		};
		BgStyle style = new BgStyle();
		PropertyBorder border = new PropertyBorder(style);
		// Border attributes are read from the element, so init must already have set mElement.
		border.checkBorderProperty(mElement);
		mLayout.setStyle(style);
		
		return mLayout;
	}

	public String getSelectedOptionValue() {
		return (mSelectOption == null ? null : mSelectOption.getValue());
	}

	@Override
	public boolean setPropertyByName(String property, String value) {
		// Only the current option changes; "value" returns false even though it took effect, while
		// "text" returns true.
		if (getChildCount() == 0)
			return false;
		if (mSelectOption == null)
			return false;

		if (property.equals("value")) {
			mSelectOption.setValue(value);
		} else if (property.equals("text")) {
			mSelectOption.setTextContent(value);
			return true;
		}
		return false;
	}

	@Override
	public String getPropertyValue(String property) {
		if (getChildCount() == 0)
			return null;
		if (mSelectOption == null)
			return null;

		if (property.equals("value")) {
			return mSelectOption.getValue();
		} else if (property.equals("text")) {
			return mSelectOption.getTextContent();
		}

		// Any other property is read from the Select's own element.
		return mElement.getAttribute(property);
	}

	private void addOptionView(Option option) {
		// Calls the FrameLayout addView directly, skipping the option filtering in addView above.
		super.addView(option);
	}

	protected void setSelectedOption(Option option) {
		// Does nothing if the option is already current; it marks only the new option, and other
		// options' attributes are cleared by onItemClick or Option.luaPropertyAdjustment.
		if (!option.equals(mSelectOption)) {
			removeView(mSelectOption);
			mSelectOption = option;
			mSelectOption.setSelected(true);
			addOptionView(mSelectOption);
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// position indexes mOptionList, so the picker's items must be in the same order.
		Option selectedOption = (Option) ((Element) mOptionList.get(position)).getUserData("user_data_view");
		// The previous option is captured before the swap and handed to SelectClickTask.
		Option oldSelectedOption = mSelectOption;
		setSelectedOption(selectedOption);
		mLayout.adjustRepository(new RepositoryAdjustTask() {
			@Override
			public void adjust() {
				Iterator optionIt = mOptionList.iterator();
				Option option = null;
				boolean selected = false;
				while (optionIt.hasNext()) {
					option = (Option) ((Element) optionIt.next()).getUserData("user_data_view");
					// Each option's selected attribute is true only for the current option.
					selected = option.equals(mSelectOption);
					option.setSelected(selected);
				}

				AndroidEMPBuilder.getActivity(mLayout.getEMPRender())
						.runOnUiThread(new SelectClickTask(Select.this, oldSelectedOption));
			}
		});
		mKeyBoardManager.closeKeyBoard(mSelectKeyBoard);
	}

	@Override
	public void selfClick(EMPRender render) {
		// Without a current option the picker never opens.
		if (mSelectOption == null) {
			return;
		}
		initOptionList();
		// indexOf gives -1 if the current option's element is not in the list.
		mSelectKeyBoard.setSelectedItemIndex(mOptionList.indexOf(mSelectOption.getElement()));
		mKeyBoardManager.openKeyBoard(mSelectKeyBoard);
	}

	@Override
	public boolean luaPropertyAdjustment(String property, String value) {

		// Same rules as setPropertyByName, plus an empty-property check.
		if (getChildCount() == 0)
			return false;
		if (Utils.isEmpty(property))
			return false;
		if (mSelectOption == null)
			return false;
		if (property.equals("value")) {
			mSelectOption.setValue(value);
		} else if (property.equals("text")) {
			mSelectOption.setTextContent(value);
			return true;
		}
		return false;
	}

	public void initProperty(String property, String value) {
	}

	@Override
	public void resetProperty() {
		// If no option recorded an initial selected value, the first option is chosen, if there
		// is one.
		boolean selectFirst = true;
		if (!mOptionList.isEmpty()) {
			Option option = null;
			Iterator optionIt = mOptionList.iterator();
			while (optionIt.hasNext()) {
				option = (Option) ((Element) optionIt.next()).getUserData("user_data_view");
				// Any option with a non-empty recorded selected value stops the default; that
				// option's own resetProperty restores its selection.
				if (!Utils.isEmpty(option.getInitProperty("selected"))) {
					selectFirst = false;
				}
			}
		}
		if (selectFirst && !mOptionList.isEmpty()) {
			setSelectedOption((Option) ((Element) mOptionList.get(0)).getUserData("user_data_view"));
		}
	}

	public SelectKeyboardHelper getSelectKeyBoard(){
		return mSelectKeyBoard;
	}
}
