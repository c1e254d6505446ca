/*
 * Renders a checkbox bound to an XML element. The constructor sets up a FontLayout with a default
 * size and a two-state button image. init copies the element's text and text effects, and
 * initRealView installs the button image, padding and alpha. Text is split lazily in onDraw and
 * cached in mShowText until the layout or the text changes. Property setters, the lua hook and the
 * reset cache let outside code set or restore the checked state, and clicks write the new state
 * back to the element's "checked" attribute.
 */
package com.zalnolia.emp.gui.atom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.CheckBox;

import com.zalnolia.emp.XmlInitializable;
import com.zalnolia.emp.PropertyCapable;
import com.zalnolia.emp.dom.css.BgStyle;
import com.zalnolia.emp.dom.css.FontLayout;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.gui.GUIPropertyAdjustment;
import com.zalnolia.emp.gui.GUIRealView;
import com.zalnolia.emp.gui.GUIView;
import com.zalnolia.emp.gui.Property;
import com.zalnolia.emp.gui.atom.atomrela.CheckedStatesDrawable;
import com.zalnolia.emp.gui.atom.property.ProprotyTextEffects;
import com.zalnolia.emp.gui.atom.property.handle.TextEffectHandler;
import com.zalnolia.emp.render.compose.RepositoryAdjustTask;
import com.zalnolia.emp.tool.ControlConfig;
import com.zalnolia.emp.tool.Utils;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class InputCheckbox extends CheckBox implements XmlInitializable,
    PropertyCapable, GUIPropertyAdjustment, GUIRealView, GUIView, Property {
  protected FontLayout mFontLayout = null;

  protected static final String RES_CHECK_OFF_NAME = "btn_check_off";
  protected static final String RES_CHECK_ON_NAME = "btn_check_on";

  public Element mElement;

  CheckedStatesDrawable checkedStatesDrawable = null;

  protected TextEffectHandler mEffectHandler = new TextEffectHandler();

  protected ProprotyTextEffects mEffectsUtil = new ProprotyTextEffects(mEffectHandler);

  /**
   * Null means the line-split text must be rebuilt on the next onDraw; setRealText and the
   * layout's getDefaultSpace reset it to null.
   */
  public String mShowText = null;
  protected String mRealText = "";

  /**
   * Holds the initial "checked" value given to initProperty so resetProperty can restore it; it
   * stays null until such a value arrives.
   */
  private Map propertyCache = null;

  @Override
  public void onBindElement(Element e) {}

  public InputCheckbox(Context context) {
    super(context);

    setFocusable(false);
    setFocusableInTouchMode(false);

    // Default width and height come from ControlConfig through Utils.defaultToScreenPositive.
    // Overriding getDefaultSpace clears mShowText, so a new size forces the text to be split again
    // on the next draw.
    mFontLayout =
        new FontLayout(this, new BgStyle(), Utils
            .defaultToScreenPositive(ControlConfig.InputCheckbox.DEF_WIDTH), Utils
            .defaultToScreenPositive(ControlConfig.InputCheckbox.DEF_HEIGHT)) {
      public Rect getDefaultSpace(Rect areaStandard, Rect containerStandard) {
        mShowText = null;
        return super.getDefaultSpace(areaStandard, containerStandard);
      };
    };

    checkedStatesDrawable =
          new CheckedStatesDrawable(getContext(), RES_CHECK_OFF_NAME, RES_CHECK_ON_NAME);
    mFontLayout.setCheckedStatesDrawable(checkedStatesDrawable);

    mEffectHandler.setBreakMode(ControlConfig.InputCheckbox.DEF_BREAK_MODE);
    mEffectHandler.setDefaultBreakMode(TextEffectHandler.BreakMode.none);
  }

  public void init(Element e) {
    // 保存标签xml document 元素对象
    this.mElement = e;
    // 获得所有text为真实文字惨制
    String innerTextContent = e.getTextContent();
    // Non-empty inner text wins over any text attribute: it is written into "text" and becomes the
    // real text.
    if (!Utils.isEmpty(innerTextContent)) {
      this.mElement.setAttribute("text", innerTextContent);
      // 标签属性里text赋值给真实文字
      setRealText(innerTextContent);
    }

    // 应用文字属性
    mEffectsUtil.checkEffectsProperty(e, this, mFontLayout);
    mEffectsUtil.applyShadow(this);
  }

  public Layout onBuildLayout() {
    return mFontLayout;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (null == mShowText) {
      // The width passed on is the view width minus the scaled button image, which is the room
      // left for the text.
      mShowText =
          mEffectsUtil.applyLineNum(mRealText, this, getWidth()
              - (checkedStatesDrawable.getScaledWidth()), getHeight());
    }
    super.onDraw(canvas);
  }

  public void initRealView(Context context) {
    setButtonDrawable(checkedStatesDrawable.getStateListDrawable());
    final int scaledDefaultChecekdWidth = checkedStatesDrawable.getScaledWidth();
    // On SDK 16 and below, the left padding is set to the scaled button width, matching the width
    // that onDraw subtracts.
    if (Utils.getSDKVersion() <= 16) {
      setPadding(scaledDefaultChecekdWidth, 0, 0, 0);
    } else {
      setPadding(0, 0, -1, 0);
    }

    BgStyle bgStyle = (BgStyle) mFontLayout.findStyle(BgStyle.class);
    if (bgStyle != null) {
      Object value = bgStyle.getStyleInBaleRepository("alpha");
      if (value != null && value instanceof Float) {
        // An alpha of 0.5 gives (int) 127.5 = 127. Negative results clamp to 0, and results above
        // 255 leave the button alpha unchanged.
        int opacity = (int) (((Float) (value)).floatValue() * 255);
        if (opacity <= 0xff && opacity >= 0) {
          checkedStatesDrawable.setAlpha(opacity);
        } else if (opacity < 0) {
          checkedStatesDrawable.setAlpha(0);
        }
      }
    }
  }

  @Override
  public boolean performClick() {
    // This is read before super.performClick toggles the box, so the negation is the state the
    // click produces: an unchecked box writes "true".
    final boolean isChecked = !isChecked();
    mFontLayout.adjustRepository(new RepositoryAdjustTask() {
      @Override
      public void adjust() {
        mElement.setAttribute("checked", String.valueOf(isChecked));
      }
    });

    return super.performClick();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // A disabled box returns false, so the touch is not consumed.
    if (!isEnabled()) {
      return false;
    }

    return super.onTouchEvent(event);
  }

  public boolean setPropertyByName(String name, String value) {
    if (name.equals("text")) {
      setRealText(value);
      return true;
    } else if (name.equals("checked")) {
      // Matching ignores case. Any other value, including empty, unchecks the box, since
      // parseBoolean is true only for "true". Only "text" makes this method return true.
      if ("checked".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value)) {
        setChecked(true);
      } else {
        setChecked(Boolean.parseBoolean(value));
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
        // Here the match is exact-case, so "TRUE" in the attribute reads as "false". Other names,
        // or a missing element, give null.
        String result = String.valueOf("true".equals(attru) || "checked".equals(attru));
        return result;
      }
    }
    return null;
  }

  @Override
  public boolean luaPropertyAdjustment(String name, String value) {
    if (!Utils.isEmpty(name) && name.equals("text")) {
      return true;
    }
    return false;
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

    // With no cached value the empty string is applied, which unchecks the box.
    String value = "";
    if (propertyCache != null && propertyCache.containsKey("checked"))
      value = (String) propertyCache.get("checked");
    setPropertyByName("checked", value);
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
