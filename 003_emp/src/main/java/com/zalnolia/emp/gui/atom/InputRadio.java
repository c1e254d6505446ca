/*
 * Renders a radio button bound to an XML element and keeps radios that share a name attribute in
 * one group. The static mRadioMap maps each name to the list of its group's elements, and init
 * adds the element to its group. setCheckedElement walks that list, finds each element's
 * InputRadio through its "user_data_view" user data, and checks only the chosen one. Clicks update
 * the views, then write "checked" attributes for the whole group. The layout, lazy text splitting,
 * button image and alpha work as in InputCheckbox, and initProperty with resetProperty restore the
 * initial checked state.
 */
package com.zalnolia.emp.gui.atom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.RadioButton;

import com.zalnolia.emp.XmlInitializable;
import com.zalnolia.emp.PropertyCapable;
import com.zalnolia.emp.dom.css.BgStyle;
import com.zalnolia.emp.dom.css.FontLayout;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.gui.GUIPropertyAdjustment;
import com.zalnolia.emp.gui.GUIRealView;
import com.zalnolia.emp.gui.GUISelfOnClick;
import com.zalnolia.emp.gui.GUIView;
import com.zalnolia.emp.gui.Property;
import com.zalnolia.emp.gui.atom.atomrela.CheckedStatesDrawable;
import com.zalnolia.emp.gui.atom.property.ProprotyTextEffects;
import com.zalnolia.emp.gui.atom.property.handle.TextEffectHandler;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.compose.RepositoryAdjustTask;
import com.zalnolia.emp.tool.ControlConfig;
import com.zalnolia.emp.tool.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class InputRadio extends RadioButton implements XmlInitializable, PropertyCapable,
    GUIPropertyAdjustment, GUIRealView, GUISelfOnClick, GUIView, Property {
  protected FontLayout mFontLayout = null;

  protected static final String RES_RADIO_OFF_NAME = "btn_radio_off";
  protected static final String RES_RADIO_ON_NAME = "btn_radio_on";

  public Element mElement;
  CheckedStatesDrawable checkedStatesDrawable = null;

  protected TextEffectHandler mEffectHandler = new TextEffectHandler();
  protected ProprotyTextEffects mEffectsUtil = new ProprotyTextEffects(mEffectHandler);

  public String mShowText = null;
  protected String mRealText = "";
  protected String mName = null;

  /**
   * Elements of this radio's group, shared through mRadioMap with every other radio of the same
   * name.
   */
  public List mRadioList = null;
  /**
   * Static, so groups persist across instances and documents until clearRadioMap runs. A radio
   * without a name attribute keeps mName null, and HashMap accepts a null key, so all unnamed
   * radios share one group.
   */
  protected static Map mRadioMap = new HashMap();


  private Map propertyCache = null;

  public InputRadio(Context context) {
    super(context);

    setFocusable(false);
    setFocusableInTouchMode(false);

    mFontLayout =
        new FontLayout(this, new BgStyle(), Utils
            .defaultToScreenPositive(ControlConfig.InputRadio.DEF_WIDTH), Utils
            .defaultToScreenPositive(ControlConfig.InputRadio.DEF_HEIGHT)) {
      // Clearing mShowText on each default-space request makes a new size re-split the text on the
      // next draw.
      public Rect getDefaultSpace(Rect areaStandard, Rect containerStandard) {
        mShowText = null;
        return super.getDefaultSpace(areaStandard, containerStandard);
      };
    };

    checkedStatesDrawable =
          new CheckedStatesDrawable(getContext(), RES_RADIO_OFF_NAME, RES_RADIO_ON_NAME);
    mFontLayout.setCheckedStatesDrawable(checkedStatesDrawable);

    mEffectHandler.setBreakMode(ControlConfig.InputRadio.DEF_BREAK_MODE);
    mEffectHandler.setDefaultBreakMode(TextEffectHandler.BreakMode.none);
  }

  @Override
  public void onBindElement(Element e) {

  }

  public void init(Element e) {
    // 保存标签xml document 元素对象
    this.mElement = e;
    // 获得所有text为惨制
    String innerTextContent = e.getTextContent();
    if (!Utils.isEmpty(innerTextContent)) {
      this.mElement.setAttribute("text", innerTextContent);
      // 标签属性里text赋值给真实文字
      setRealText(innerTextContent);
    }

    // 获得radio名称
    if (e.hasAttribute("name")) {
      mName = e.getAttribute("name");
    }

    if (mRadioMap.containsKey(mName)) {
      mRadioList = (List) mRadioMap.get(mName);
    }

    // radios are grouped by name; a group left over from another document is emptied
    if (null == mRadioList || 0 == mRadioList.size()) {
      mRadioList = new ArrayList();
      mRadioMap.put(mName, mRadioList);
    } else {
      // Only the first element is compared. The list is cleared in place, so every radio still
      // holding it sees it empty too.
      Element ele = (Element) mRadioList.get(0);
      if (!ele.getOwnerDocument().equals(e.getOwnerDocument())) {
        mRadioList.clear();
        mRadioMap.put(mName, mRadioList);
      }
    }
    // Every call appends, so running init twice on the same element lists it twice.
    mRadioList.add(e);

    // 应用文字属性
    mEffectsUtil.checkEffectsProperty(e, this, mFontLayout);
    mEffectsUtil.applyShadow(this);
  }

  public Layout onBuildLayout() {
    return mFontLayout;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // The text is rebuilt only when null, and the width passed excludes the scaled button image.
    if (null == mShowText) {
      mShowText =
          mEffectsUtil.applyLineNum(mRealText, this, getWidth()
              - (checkedStatesDrawable.getScaledWidth()), getHeight());
    }
    super.onDraw(canvas);
  }

  public void initRealView(Context context) {
    setButtonDrawable(checkedStatesDrawable.getStateListDrawable());
    final int scaledDefaultChecekdWidth = checkedStatesDrawable.getScaledWidth();
    if (Utils.getSDKVersion() <= 16) {
      setPadding(scaledDefaultChecekdWidth, 0, 0, 0);
    } else {
      setPadding(0, 0, -1, 0);
    }
    BgStyle bgStyle = (BgStyle) mFontLayout.findStyle(BgStyle.class);
    if (bgStyle != null) {
      Object value = bgStyle.getStyleInBaleRepository("alpha");
      if (value != null && value instanceof Float) {
        // An alpha of 0.5 gives 127. Zero and negative results set alpha 0, and results above 255
        // leave the alpha unchanged.
        int opacity = (int) (((Float) (value)).floatValue() * 255);
        if (opacity <= 0xff && opacity > 0) {
          checkedStatesDrawable.setAlpha(opacity);
        } else if (opacity <= 0) {
          checkedStatesDrawable.setAlpha(0);
        }
      }
    }
  }

  /**
   * Each element in the group must carry its InputRadio as "user_data_view" user data. For a group
   * [A, B, C] with ele B, A and C are unchecked and B is checked.
   */
  private void setCheckedElement(final Element ele) {
    Element otherEle = null;
    InputRadio view = null;
    for (int i = 0, s = mRadioList.size(); i < s; i++) {
      otherEle = (Element) mRadioList.get(i);
      view = (InputRadio) otherEle.getUserData("user_data_view");
      view.setChecked(otherEle.equals(ele));
    }

  }

  public boolean setPropertyByName(String name, String value) {
    if (name.equals("text")) {
      setRealText(value);
      return true;
    } else if (name.equals("checked")) {
      // Only true-like values act here, checking this radio and unchecking the rest of its group;
      // other values are ignored. Only "text" makes this method return true.
      if ("checked".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value)) {
        setCheckedElement(mElement);
      }
    } else if (name.equals("valign")) {
      mFontLayout.setStyleByName("text-valign", value);
    }
    return false;
  }

  public String getPropertyValue(String name) {
    if (mElement != null && !Utils.isEmpty(name)) {
      if (name.equals("checked")) {
        String attru = mElement.getAttribute(name);
        // The match is exact-case, and any name other than "checked", or a missing element, gives
        // null.
        return String.valueOf("true".equals(attru) || "checked".equals(attru));
      }
    }
    return null;
  }

  public void selfClick(EMPRender render) {
    // Views are updated first. The repository task then writes "true" on this element and "false"
    // on every other element of the group.
    setCheckedElement(mElement);

    mFontLayout.adjustRepository(new RepositoryAdjustTask() {
      @Override
      public void adjust() {
        Element ele = null;
        for (Iterator iterator = mRadioList.iterator(); iterator.hasNext();) {
          ele = (Element) iterator.next();
          ele.setAttribute("checked", String.valueOf(ele.equals(mElement)));
        }
      }
    });

  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!isEnabled()) {
      return false;
    }

    return super.onTouchEvent(event);
  }

  public boolean luaPropertyAdjustment(String name, String value) {
    if (!Utils.isEmpty(name) && name.equals("checked")) {
      // Only the group's attributes change here, not the views' checked states. The method returns
      // true only for "text".
      if ("checked".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value)) {
        Element ele = null;
        for (Iterator iterator = mRadioList.iterator(); iterator.hasNext();) {
          ele = (Element) iterator.next();
          ele.setAttribute("checked", String.valueOf(ele.equals(mElement)));
        }
      }
    }
    if (!Utils.isEmpty(name) && name.equals("text")) {
      return true;
    }
    return false;
  }

  /**
   * Empties every group, so the next init calls start new lists.
   */
  public static void clearRadioMap() {
    mRadioMap.clear();
  }

  @Override
  public void initProperty(String name, String value) {
    if (name.equals("checked")) {
      if (propertyCache == null)
        propertyCache = new HashMap();
      propertyCache.put(name, value);
    }
  }

  @Override
  public void resetProperty() {
    String value = "";
    if (propertyCache != null && propertyCache.containsKey("checked"))
      value = (String) propertyCache.get("checked");
    applyCheckedProperty(value);
  }
  
  private void applyCheckedProperty(String value){
    // A true-like value checks this radio through its group. Anything else, including the empty
    // default, unchecks only this radio and leaves the others as they are.
    if ("checked".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value)) {
      setCheckedElement(mElement);
    }else {
      setChecked(false);
    }
  }

  public String getValue() {
    // Needs init to have run, because mElement is null before that.
    String value = mElement.getAttribute("value");
    return value;
  }

  protected void setRealText(String text) {
    mRealText = text;
    mShowText = null;
  }
}
