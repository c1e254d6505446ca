/*
 * Builds a group of segment buttons from consecutive sibling input elements of type segment that
 * share a name, and makes checking one segment uncheck the rest, like a radio group. The first
 * segment of a run builds the shared element list and SegmentLayout, copying corner and tint
 * attributes onto every member. Each later segment reads its previous sibling's view from
 * user_data_view and reuses those same objects, so init must run in document order after earlier
 * views are stored. Visibility, enabled and checked changes on one segment reach every member
 * through the shared list.
 */
package com.zalnolia.emp.gui.atom;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import com.zalnolia.emp.ElementIndexer;
import com.zalnolia.emp.RoundedStateDrawable;
import com.zalnolia.emp.XmlInitializable;
import com.zalnolia.emp.PropertyCapable;
import com.zalnolia.emp.dom.css.FontStyle;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.dom.css.SegmentLayout;
import com.zalnolia.emp.gui.Brother;
import com.zalnolia.emp.gui.GUIPropertyAdjustment;
import com.zalnolia.emp.gui.GUISelfOnClick;
import com.zalnolia.emp.gui.GUIView;
import com.zalnolia.emp.gui.Property;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.compose.RepositoryAdjustTask;
import com.zalnolia.emp.tool.ControlConfig;
import com.zalnolia.emp.tool.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class InputSegment extends CompoundButton implements XmlInitializable,
		PropertyCapable, Brother, GUIPropertyAdjustment, GUISelfOnClick,
		GUIView, Property {

	public Element mElement = null; // 每个Element都对应一个InputSegment
	// The element list into a SegmentLayout
	public List mElementList = null;
	/**
	 * Shared by every segment of the group; built once by the first segment and returned by
	 * onBuildLayout.
	 */
	protected SegmentLayout mSegmentLayout = null;
	// 分段控件的角弧度
	private int cornerRadius = ControlConfig.InputSegment.DEF_CORNER_RADIUS;
	// 用于纪录初始化的属性，在重置时使用
	private Map initialProperties = null;

	public InputSegment(Context context) {
		super(context);
		setFocusable(false);
		setFocusableInTouchMode(false);
		setGravity(Gravity.CENTER);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.END);

	}

	public void init(Element element) {
		mElement = element;

		// Non-empty element text is copied into the text attribute so the label is read from
		// there.
		String v_text = element.getTextContent();
		if (!Utils.isEmpty(v_text)) {
			element.setAttribute("text", v_text);
		}

		Element nsb = ElementIndexer.previousElementSibling(mElement);
		// A previous sibling in the same group means this is a later segment: it reuses that
		// sibling's list and layout, and stays hidden if the group is already hidden. Otherwise
		// this element starts a new group.
		if (isSameSegment(nsb)) {
			// Link to neighbor segment button
			InputSegment v_ism = (InputSegment) nsb
					.getUserData("user_data_view");
			mElementList = v_ism.mElementList;
			mSegmentLayout = v_ism.mSegmentLayout;
			if (v_ism.getVisibility() == View.GONE) {
				applyVisibility(View.GONE);
			}
		} else {
			// Build segment layout when neighbor segment is not exist
			buildSegment();
		}
		mSegmentLayout.setSupportPseudoClass(true);

		if (mElement.hasAttribute("cornerradius")) {
			cornerRadius = Integer.parseInt(mElement
					.getAttribute("cornerradius"));
		}

		// Segment tint color when choosing
		int v_checked_tint[] = new int[ControlConfig.InputSegment.DEF_ON_TINT_COLOR.length];
		for (int i = 0; i < ControlConfig.InputSegment.DEF_ON_TINT_COLOR.length; i++) {
			v_checked_tint[i] = Utils
					.getColorFromStr(ControlConfig.InputSegment.DEF_ON_TINT_COLOR[i]);
		}
		if (mElement.hasAttribute("ontintcolor")) {
			int color = Utils.getColorFromStr(mElement
					.getAttribute("ontintcolor"));
			// One configured color fills all three entries and replaces the default colors.
			v_checked_tint = new int[] { color, color, color };
		}

		// Segment tint color when not choosing
		int v_uncheck_tint[] = new int[ControlConfig.InputSegment.DEF_OFF_TINT_COLOR.length];
		for (int i = 0; i < ControlConfig.InputSegment.DEF_OFF_TINT_COLOR.length; i++) {
			v_uncheck_tint[i] = Utils
					.getColorFromStr(ControlConfig.InputSegment.DEF_OFF_TINT_COLOR[i]);
		}
		if (mElement.hasAttribute("offtintcolor")) {
			int color = Utils.getColorFromStr(mElement
					.getAttribute("offtintcolor"));
			v_uncheck_tint = new int[] { color, color, color };
		}

		// 1-based position of this segment in the group
		int index = mElementList.indexOf(mElement) + 1;
		// The drawable gets the group size and this position, so in a group of three the middle
		// segment is drawn as 2 of 3.
		setBackgroundDrawable(new RoundedStateDrawable(mElementList.size(),
				index, v_checked_tint, v_uncheck_tint, cornerRadius,
				v_checked_tint[0]));
	}

	public void onBindElement(Element element) {
	}

	public Layout onBuildLayout() {
		return mSegmentLayout;
	}

	/**
	 * Collects this element and each directly following sibling in the same group, keeps the first
	 * cornerradius, ontintcolor and offtintcolor found on any of them, then writes those onto
	 * every member; if only the third segment sets ontintcolor, all receive it. The do-while adds
	 * this element even without a name, giving a group of one.
	 */
	private void buildSegment() {
		mElementList = new ArrayList();
		Element element = mElement;
		String cornerRadios = null;
		String onTintColor = null;
		String offTintColor = null;

		do {
			// Add segment
			mElementList.add(element);

			// Check styles need be preserved
			if (cornerRadios == null) {
				cornerRadios = element
						.hasAttribute("cornerradius") ? element
						.getAttribute("cornerradius") : cornerRadios;
			}
			if (onTintColor == null) {
				onTintColor = element
						.hasAttribute("ontintcolor") ? element
						.getAttribute("ontintcolor") : onTintColor;
			}
			if (offTintColor == null) {
				offTintColor = element
						.hasAttribute("offtintcolor") ? element
						.getAttribute("offtintcolor") : offTintColor;
			}

			// Next search
			element = ElementIndexer.nextElementSibling(element);

		} while (isSameSegment(element));

		for (int i = 0; i < mElementList.size(); i++) {
			Element ele = (Element) mElementList.get(i);
			// A later segment's class moves to the first segment as extra_class only while the
			// first has neither attribute, so the earliest such class wins.
			if ((i != 0) && ele.hasAttribute("class")) {
				if (!mElement.hasAttribute("class")
						&& !mElement.hasAttribute("extra_class")) {
					// 将其他segment上的CSS类属性转移到本segment上
					mElement.setAttribute("extra_class",
							ele.getAttribute("class"));
				}
				// 并且将原类属性存储于no_class属性中
				ele.setAttribute("no_class", ele.getAttribute("class"));
			}

			if (cornerRadios != null) {
				ele.setAttribute("cornerradius", cornerRadios);
			}

			if (onTintColor != null) {
				ele.setAttribute("ontintcolor", onTintColor);
			}

			if (offTintColor != null) {
				ele.setAttribute("offtintcolor", offTintColor);
			}
		}

		// The layout is sized from configured defaults and centers the text; the segment that
		// builds the group starts checked.
		mSegmentLayout = new SegmentLayout(mElementList, Utils
				.defaultToScreenPositive(ControlConfig.InputSegment.DEF_WIDTH), Utils
				.defaultToScreenPositive(ControlConfig.InputSegment.DEF_HEIGHT));
		FontStyle style = new FontStyle();
		style.setStyleByName("text-align", "center");
		mSegmentLayout.setStyle(style);
		setChecked(true);
	}

	/**
	 * True only when the other element is an input of type segment and both carry equal name
	 * attributes; a null element or a missing name on either side ends the group.
	 */
	private boolean isSameSegment(Element nse) {
		boolean same = false;
		if (nse != null && nse.getNodeName().equals("input")
				&& nse.getAttribute("type").equals("segment")) {
			same = true;
		}
		return same && nse.hasAttribute("name")
				&& mElement.hasAttribute("name")
				&& mElement.getAttribute("name").equals(
						nse.getAttribute("name"));
	}

	/**
	 * 分段按钮可见性处理
	 */
	@Override
	public void setVisibility(int visibility) {
		// Members change through applyVisibility, which calls the superclass directly, so the loop
		// does not recurse into this override.
		for (Object e : mElementList) {
			InputSegment is = (InputSegment) ((Element) e)
					.getUserData("user_data_view");
			if (is != null) {
				is.applyVisibility(visibility);
			}
		}
	}

	/**
	 * 分段按钮可见性处理(实际功能实现)
	 */
	private void applyVisibility(int visibility) {
		super.setVisibility(visibility);
	}

	@Override
	public void setEnabled(boolean enabled) {
		for (Object e : mElementList) {
			InputSegment is = (InputSegment) ((Element) e)
					.getUserData("user_data_view");
			// A member with no stored view only gets its enable attribute set.
			if (is == null) {
				((Element) e).setAttribute("enable",
						String.valueOf(enabled));//设置节点的属性enable

			} else {
				is.applyEnabled(enabled);

			}
		}
	}

	/**
	 * 分段按钮可用性处理(实际功能实现)
	 */
	private void applyEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}

	public boolean setPropertyByName(String name, String value) {
		// Returns true only when text was applied as the label. A checked value of checked or
		// true, in any case, checks this segment and unchecks the rest; other values are ignored,
		// so this never clears a check.
		boolean openSplash = false;
		if (name.equals("text")
				&& !mElement.hasAttribute("titleimg")) {
			setText(value);
			openSplash = true;
		} else if (name.equals("titleimg")) {
			setText("");
		} else if (name.equals("checked")) {
			if ("checked".equalsIgnoreCase(value)
					|| "true".equalsIgnoreCase(value)) {
				updateCheckedState();
			}
		}
		return openSplash;
	}

	public String getPropertyValue(String name) {
		String ret = null;
		if (mElement != null && !Utils.isEmpty(name)) {
			// Only checked is answered, compared case-sensitively against true and checked; other
			// names give null.
			if (name.equals("checked")) {
				String value = mElement.getAttribute(name);
				ret = String.valueOf("true".equals(value)
						|| "checked".equals(value));
			}
		}
		return ret;
	}

	public String getValue() {
		return mElement.getAttribute("value");
	}

	public void selfClick(EMPRender empRender) {
		updateCheckedState();
		// After the views update, the layout runs a task that marks only this element checked in
		// the attributes.
		mSegmentLayout.adjustRepository(new RepositoryAdjustTask() {
			@Override
			public void adjust() {
				for (Object element : mElementList) {
					Element e = (Element) element;
					e.setAttribute("checked",
							String.valueOf(e.equals(mElement)));
				}
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves touches on a disabled segment unconsumed.
		if (!isEnabled()) {
			return false;
		}

		return super.onTouchEvent(event);
	}

	private void updateCheckedState() {
		// Each member's checked attribute becomes true only for this element; members without a
		// stored view change only in that attribute.
		for (Object element : mElementList) {
			Element e = (Element) element;
			boolean isLocalSegment = e.equals(mElement);// 本Element
			e.setAttribute("checked", Boolean
					.toString(isLocalSegment));

			InputSegment is = (InputSegment) (e.getUserData("user_data_view"));

			if (is != null) {
				is.setChecked(e.equals(mElement));
			}
		}
	}

	public List getBrother() {
		return mElementList;
	}

	public boolean luaPropertyAdjustment(String name, String value) {
		// Unlike setPropertyByName, this changes only the checked attributes, not the views.
		// Returns true only for text.
		if (!Utils.isEmpty(name) && name.equals("checked")) {
			if ("checked".equalsIgnoreCase(value)
					|| "true".equalsIgnoreCase(value)) {
				for (Object element : mElementList) {
					Element e = (Element) element;
					e.setAttribute("checked", String.valueOf(e
							.equals(mElement)));
				}
			}
		}
		if (!Utils.isEmpty(name) && name.equals("text")) {
			return true;
		}

		return false;
	}

	public void initProperty(String name, String value) {
		// Only checked is recorded; the map is created on the first such call.
		if (name.equals("checked")) {
			if (initialProperties == null) {
				initialProperties = new HashMap();
			}
			initialProperties.put(name, value);
		}
	}

	public void resetProperty() {
		// Replays the recorded value: true or checked makes this segment the only checked one,
		// while a recorded false leaves the current selection as it is.
		if (initialProperties != null
				&& initialProperties.containsKey("checked")) {
			setPropertyByName("checked",
					(String) initialProperties.get("checked"));
		}
	}
}
