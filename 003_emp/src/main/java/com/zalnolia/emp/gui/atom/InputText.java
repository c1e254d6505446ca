/*
 * Provides a single-line text input built from an XML element, with an optional clear button,
 * optional side images, an input-format style and a date mode. init reads the element's attributes
 * and builds a layout whose style pass refreshes the images and clear button. A keyboard listener
 * scrolls right-aligned fields clear of the keyboard and restores them on close. Text edits are
 * mirrored into the element's "value" attribute. initRealView later wraps the field and its clear
 * button in a FrameLayout that takes the field's slot. requestLayout keeps that wrapper at the
 * layout's display position.
 */
package com.zalnolia.emp.gui.atom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalnolia.emp.WindowRegistry;
import com.zalnolia.emp.XmlInitializable;
import com.zalnolia.emp.PropertyCapable;
import com.zalnolia.emp.dom.BaleRepository;
import com.zalnolia.emp.dom.css.BgStyle;
import com.zalnolia.emp.dom.css.ComplexLayout;
import com.zalnolia.emp.dom.css.FontStyle;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.gui.GUIRealView;
import com.zalnolia.emp.gui.GUISelfOnClick;
import com.zalnolia.emp.gui.GUIView;
import com.zalnolia.emp.gui.Property;
import com.zalnolia.emp.gui.atom.keyboard.SoftKeyboardStateHelper;
import com.zalnolia.emp.gui.atom.keyboard.helper.DataInputBoardHelper;
import com.zalnolia.emp.gui.atom.keyboard.helper.KeyBoardUtils;
import com.zalnolia.emp.gui.atom.keyboard.helper.RYTKeyboardManager;
import com.zalnolia.emp.gui.atom.property.PropertyBorder;
import com.zalnolia.emp.gui.atom.property.PropertyImg;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.ControlConfig;
import com.zalnolia.emp.tool.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * 文本输入框
 */
public class InputText extends EditText implements GUIView, XmlInitializable, PropertyCapable, GUISelfOnClick, GUIRealView, Property {
  /**
   * Shared keyboard manager used to open the date board in selfClick.
   */
  protected RYTKeyboardManager mKeyBoardManager = RYTKeyboardManager.getInstance();
  protected Context mContext = null;
  protected Activity mActivity = null;

  public Layout mLayout = null;
  public Element mElement = null;
  public BgStyle mBgStyle = null;

  public InputText mInputText;
  // 包裹输入框和清除按钮的容器
  FrameLayout clearButtonWrapper = null;
  protected Button mClearButton = null;
  private String clearIconName = "ryt_text_clear";
  protected PropertyImg.IMGMODE mClearImgMode = ControlConfig.InputText.DEF_CLEAR_MODE;
  public String mReturnKeyAction = null;
  public PropertyImg imageProperty = new PropertyImg();
  protected static final String WAP_INPUT_FORMAT = "-wap-input-format:";
  protected boolean mIsDateView = false; //是否是日期框
  private final String defaultDateFormat = "yyyyMMdd";   //默认日期格式
  private String showFormat = null; //显示格式，即用户看到格式
  private String valueFormat = null; //值格式，即value属性上的格式
  private OnChangeListener onChangeListener = null;

  private Map pendingProperties = null;//属性初始化集合
  public int mPaddingLeft = 5;

  public InputText(Context context) {
    super(context);
    mContext = context;
    // The context must be an Activity, or this cast throws ClassCastException.
    mActivity = (Activity) context;
    mInputText = this;
    setFocusable(true);
    setFocusableInTouchMode(true);
    setSingleLine(true);
    // A configured left padding of 0 keeps the built-in 5; any other configured value replaces it.
    mPaddingLeft = ControlConfig.InputText.DEF_PADDING_LEFT == 0 ? mPaddingLeft : ControlConfig.InputText.DEF_PADDING_LEFT;
    setPadding(Utils.defaultToScreen(mPaddingLeft), Utils.defaultToScreen(ControlConfig.InputText.DEF_PADDING_TOP), Utils.defaultToScreen(ControlConfig.InputText.DEF_PADDING_RIGHT), Utils.defaultToScreen(ControlConfig.InputText.DEF_PADDING_BOTTOM));
    mBgStyle = new BgStyle();
    // 背景装饰标志位
    mBgStyle.addDecorate(8160);
    mBgStyle.setStyle(new FontStyle());
    imageProperty.setLeftImgMode(PropertyImg.IMGMODE.never);
    imageProperty.setRightImgMode(PropertyImg.IMGMODE.never);
  }

  /**
   * Must run before the field gains focus, because onFocusChanged reads mElement without a null
   * check.
   */
  public void init(final Element element) {
    mElement = element;
    //清除按钮的初始化
    if (element.hasAttribute("clearmode")) {
      String clearMode = element.getAttribute("clearmode");
      // IMGMODE.valueOf throws IllegalArgumentException for a name that is not a constant, so an
      // unknown clearmode keeps the default.
      if (clearMode != null) {
        try {
          mClearImgMode = PropertyImg.IMGMODE.valueOf(clearMode);
        } catch (IllegalArgumentException e) {
          // unknown mode names keep the default
        }
      }
    }
    // The clear button is only created when the mode is not never; initRealView and
    // handleClearButton do nothing while it is null.
    if (null != mClearImgMode && !mClearImgMode.equals(PropertyImg.IMGMODE.never)) {
      mClearButton = new Button(getContext());
      int id = Utils.getResourcesId(getContext(), clearIconName, "drawable");
      mClearButton.setBackgroundDrawable(getResources().getDrawable(id));
      mClearButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          setText("");
        }
      });
    }
    //图片属性的检查
    imageProperty.checkImg(element);
    // 在布局调整样式时刷新图片和清除按钮
    mLayout = new ComplexLayout(Utils.defaultToScreenPositive(ControlConfig.InputText.DEF_WIDTH), Utils.defaultToScreenPositive(ControlConfig.InputText.DEF_HEIGHT)) {
      @Override
      public void onAdjustStyle(Element element, BaleRepository viewDefault) {
        super.onAdjustStyle(element, viewDefault);
        imageProperty.setEditing(false);
        imageProperty.setBorderRadius(mBgStyle.getBorderRadius());
        //默认应该是非编辑状态的
        imageProperty.applyImage(mInputText, getWidth() - mBgStyle.getBorderWidths()[0] - mBgStyle.getBorderWidths()[2], getHeight() - mBgStyle.getBorderWidths()[1] - mBgStyle.getBorderWidths()[3]);
        handleClearButton();
      }
    };
    mLayout.setStyle(mBgStyle);
    mLayout.setStyleByName("background-color", ControlConfig.InputText.DEF_BACKGROUND_COLOR);
    // 监听软键盘状态
    if (mElement != null && !(mInputText instanceof InputPassword)) {
      KeyBoardUtils.addListenerToSoftKeyboard(element, mActivity, new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
        // Remembered between callbacks so onKeyboardClosed can scroll back by exactly the amount
        // scrolled up.
        private int scrollDistance; // inputText向上滚动的距离

        @Override
        public void onKeyboardHeightChanged(int height) {
          if (imageProperty.isEditing()) {
            RYTKeyboardManager.getInstance().closeKeyBoard();
            imageProperty.applyImage(mInputText, getWidth() - mBgStyle.getBorderWidths()[0] - mBgStyle.getBorderWidths()[2], getHeight() - mBgStyle.getBorderWidths()[1] - mBgStyle.getBorderWidths()[3]);
            handleClearButton();
          }
          if (mInputText.isFocused()) {
            int keyboardHeight = KeyBoardUtils.getKeyBoardHeight();
            // With no cached height and no window for the element, the height is cached globally
            // and the local value stays 0 for this call. Inside a window, it is used only for this
            // call and not cached.
            if (keyboardHeight == 0) {
              // 如果keyboard的高度为0，则获取当前窗体，如果有窗体，则将keyboardHeight赋值为当前键盘高度，否则给键盘高度赋值
              if (WindowRegistry.findWindow(mElement) == null) {
                KeyBoardUtils.setKeyBoardHeight(height);
              } else {
                keyboardHeight = height;
              }
            }
            String textAlign = mLayout.getStyleByName("text-align");
            // Only right-aligned fields are scrolled out from under the keyboard.
            if (textAlign != null && "right".equals(textAlign)) {
              scrollDistance = KeyBoardUtils.computeScrollDistance(mInputText, mElement, keyboardHeight);
              if (scrollDistance != 0) {
                KeyBoardUtils.scroll(scrollDistance, mElement);
              }
            }
          }
        }

        @Override
        public void onFocusSwitched(View oldFocusView, View newFocusView) {
          // Reacts only when focus moves between two InputText views; other focus moves are
          // handled by onFocusChanged.
          if (oldFocusView == mInputText && newFocusView != mInputText && (newFocusView != null && newFocusView instanceof InputText)) {
            //默认应该是非编辑状态的
            imageProperty.setEditing(false);
            imageProperty.applyImage(mInputText, getWidth() - mBgStyle.getBorderWidths()[0] - mBgStyle.getBorderWidths()[2], getHeight() - mBgStyle.getBorderWidths()[1] - mBgStyle.getBorderWidths()[3]);
            if (mInputText.isFocused()) {
              mInputText.clearOwnFocus();
            }
          } else if (oldFocusView != mInputText && newFocusView == mInputText && (oldFocusView != null && oldFocusView instanceof InputText)) {
            // A text length is never negative, so this always marks the field as editing.
            imageProperty.setEditing(mInputText.getText().length() >= 0);
            imageProperty.applyImage(mInputText, getWidth() - mBgStyle.getBorderWidths()[0] - mBgStyle.getBorderWidths()[2], getHeight() - mBgStyle.getBorderWidths()[1] - mBgStyle.getBorderWidths()[3]);
            handleClearButton();
            mInputText.requestFocus();
          }
        }

        @Override
        public void onKeyboardClosed() {
          if (imageProperty.isEditing()) {
            imageProperty.setEditing(false);
            //默认应该是非编辑状态的
            imageProperty.applyImage(mInputText, getWidth() - mBgStyle.getBorderWidths()[0] - mBgStyle.getBorderWidths()[2], getHeight() - mBgStyle.getBorderWidths()[1] - mBgStyle.getBorderWidths()[3]);
            handleClearButton();
          }
          if (mInputText.isFocused()) {
            mInputText.clearOwnFocus();
          }

          String textAlign = mLayout.getStyleByName("text-align");
          if (textAlign != null && "right".equals(textAlign)) {
            // Scrolling by the negative distance undoes the earlier scroll. Resetting to 0 stops a
            // second close from scrolling again.
            if (scrollDistance != 0) {
              KeyBoardUtils.scroll(-scrollDistance, mElement);
              scrollDistance = 0;
            }
          }
        }
      });
    }
    //边框属性的检查
    PropertyBorder checker = new PropertyBorder(mBgStyle);
    checker.checkBorderProperty(element);
    //value属性
    if (element.hasAttribute("value")) {
      // Applied before the style attribute, so that setupDateMode can parse this value when the
      // format is 'date'. Setting the text also runs onTextChanged, which writes it back to the
      // element.
      setText(element.getAttribute("value"));
    }
    //hold属性
    if (element.hasAttribute("hold")) {
      setHint(element.getAttribute("hold"));
    }
    // maxleng属性
    if (element.hasAttribute("maxleng")) {
      String maxString = element.getAttribute("maxleng");
      if (!Utils.isEmpty(maxString)) {
        // A non-numeric maxleng makes Integer.parseInt throw NumberFormatException out of init.
        setMaxLength(maxString);
      }
    }
    // style属性
    if (element.hasAttribute("style")) {
      String style = element.getAttribute("style");
      if (!Utils.isEmpty(style)) {
        applyInputFormat(style);
      }
    }

    if (element.hasAttribute("returnkeyaction")) {
      mReturnKeyAction = element.getAttribute("returnkeyaction");
    }
    setOnEditorActionListener(new OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Next, Go and Done all run the same Lua action. Returning false leaves the default editor
        // handling in place.
        if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
          //点击软键盘的回车键。
          if (mReturnKeyAction != null) {
            EMPRender context = mLayout.getEMPRender();
            context.doLua(mReturnKeyAction, 0, 0);
          }
        }
        return false;
      }
    });
  }

  @Override
  public void onBindElement(Element element) {
  }

  @Override
  public Layout onBuildLayout() {
    return mLayout;
  }

  /**
   * Adds an input filter to the current filters, preserving the old ones..
   *
   * @param filter The InputFilter to add
   */
  private void addInputFilter(InputFilter filter) {
    // Copies the current filters into an array one slot longer and puts the new filter last, so
    // earlier length or format filters stay active.
    InputFilter[] priorFilters = getFilters();

    if (filter != null) {
      InputFilter[] newFilters = new InputFilter[priorFilters.length + 1];

      for (int i = 0; i < priorFilters.length; i++) {
        newFilters[i] = priorFilters[i];
      }
      newFilters[newFilters.length - 1] = filter;

      setFilters(newFilters);
    } else {
      Utils.printLog("InputText:addInputFilter", "-----filter=null-------");
    }
  }

  /**
   * 设置输入框最大值
   * inputText的maxleng属性
   *
   * @param maxString 属性里的字符串
   */
  private void setMaxLength(String maxString) {
    int max = Integer.parseInt(maxString);
    // Zero or negative limits are only logged and add no filter.
    if (max <= 0) {
      Utils.printLog("InputText:MaxLeng", "-------maxleng<=0---------");
    } else {
      InputFilter.LengthFilter filter = new InputFilter.LengthFilter(max);
      addInputFilter(filter);
    }
  }

  /**
   * 设置输入类型 (有限)
   * 目前style: "-wap-input-format:'n'"
   *
   * @param style style属性的内容
   */
  private void applyInputFormat(String style) {
    if (!Utils.isEmpty(style)) {
      // Each ";"-separated declaration is checked separately. A later matching declaration
      // overrides an earlier one, because each match calls setInputType. For example,
      // "color:red;-wap-input-format:'N'" gives a signed integer keyboard. The checks are
      // case-sensitive, so 'n' and 'N' differ.
      String array[] = style.split(";");
      if (array.length > 0) {
        for (int i = 0; i < array.length; i++) {
          String formatString = array[i];
          if (!formatString.contains(WAP_INPUT_FORMAT))
            continue;
          if (formatString.indexOf("'n'") != -1) {// 数字键盘（小数、带符号）
            setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
          } else if (formatString.indexOf("'N'") != -1) {// 数字键盘（带符号）
            setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
          } else if (formatString.indexOf("'phone'") != -1) {// 号码输入框
            setInputType(InputType.TYPE_CLASS_PHONE);
          } else if (formatString.indexOf("'date'") != -1) {// 日期框
            setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
            setupDateMode();
          }
        }
      }
    }
  }

  /**
   * 日期框模式
   */
  private void setupDateMode() {
    // Date fields take no keyboard focus; selfClick opens the date board instead.
    setFocusable(false);
    setFocusableInTouchMode(false);
    mIsDateView = true;

    //showformat属性
    showFormat = mElement.getAttribute("showformat");
    if (Utils.isEmpty(showFormat)) {
      showFormat = mElement.getAttribute("showFormat");
    }
    //valueformat属性
    valueFormat = mElement.getAttribute("valueformat");
    if (Utils.isEmpty(valueFormat)) {
      valueFormat = mElement.getAttribute("valueFormat");
    }
    // When either format attribute is missing in both spellings, it falls back to yyyyMMdd.
    if (Utils.isEmpty(showFormat)) {
      this.showFormat = defaultDateFormat;
    }
    if (Utils.isEmpty(valueFormat)) {
      this.valueFormat = defaultDateFormat;
    }

    // Converts the existing text from the value format to the show format. For example,
    // valueformat yyyyMMdd and showformat yyyy-MM-dd turn eight digits into the dashed form. Empty
    // or unparseable text is replaced by the current date.
    String text = getText().toString();
    Date date = null;
    if (!Utils.isEmpty(text)) {
      SimpleDateFormat df = new SimpleDateFormat(valueFormat, Locale.getDefault());
      try {
        date = df.parse(text);
      } catch (ParseException e) {
        Utils.printException(e);
      }
    }
    if (date == null) {
      date = new Date();
    }

    SimpleDateFormat df = new SimpleDateFormat(showFormat, Locale.getDefault());
    text = df.format(date);
    setText(text);
  }

  /**
   * 根据属性处理Clear按钮
   */
  public void handleClearButton() {
    if (mClearButton != null) {
      // Shows the button only when the image mode allows it for the current editing state. When a
      // right compound drawable exists, the right margin is widened by that drawable's width so
      // the button sits to its left.
      if (imageProperty.checkImgMode(mClearImgMode)) {
        //-------------按钮布局
        if (mClearButton != null && getCompoundDrawables()[2] != null) {
          FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mClearButton.getLayoutParams();
          if (params != null && params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).setMargins(0, 0, getPaddingRight() + imageProperty.getRightDrawableRect().width(), 0);
          }
          mClearButton.postInvalidate();
        }
        mClearButton.setVisibility(VISIBLE);
      } else {
        mClearButton.setVisibility(GONE);
      }
    }
  }

  @Override
  protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
    if (mElement != null) {
      // Runs only after init has set mElement, so text changes made earlier are not mirrored.
      // Every change is copied to the "value" attribute before the change listener is told.
      String key = text == null ? "" : text.toString();
      mElement.setAttribute("value", key);

      if (onChangeListener != null) {
        onChangeListener.onValueChanged();
      }
    }
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect);
    if (focused) {
      imageProperty.setEditing(getText().length() >= 0);
      handleClearButton();
      // Keeps the element's "focus" attribute in step with real focus, so getPropertyValue can
      // report it.
      mElement.setAttribute("focus", "true");
    } else {
      //默认应该是非编辑状态的
      imageProperty.setEditing(false);
      handleClearButton();
      mElement.setAttribute("focus", "false");
    }
  }

  @Override
  public boolean setPropertyByName(String key, String value) {
    if (key.equals("value")) {
      setText(value);
    } else if (key.equals("focus")) {
      // A true value requests focus and toggles the soft keyboard, except for password fields and
      // disabled fields. Any other value clears focus. The method returns false for every key.
      if (Boolean.parseBoolean(value)) {
        requestFocus();
        if (!(mInputText instanceof InputPassword) && isEnabled()) {
          InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
          if (imm != null) {
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
          }
        }
      } else {
        clearFocus();
      }
    }
    return false;
  }

  @Override
  public String getPropertyValue(String key) {
    if (key.equals("focus")) {
      if (mElement.hasAttribute("focus")) {
        return mElement.getAttribute("focus");
      } else {
        return "false";
      }
    } else if ("value".equals(key)) {
      // Date fields report their text in the value format, not the shown format.
      return getResult();
    }
    return null;
  }

  @Override
  public void selfClick(EMPRender context) {
    if (mIsDateView) {
      // 日期控件点击，打开键盘
      DataInputBoardHelper helper = new DataInputBoardHelper(mActivity, mElement, this);
      helper.setShowFormat(showFormat);
      helper.setCurrentDateInfo(getText().toString());
      mKeyBoardManager.openKeyBoard(helper);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // A disabled field consumes no touch events, so they pass on to other views.
    if (!isEnabled()) {
      return false;
    }
    return super.onTouchEvent(event);
  }

  public void clearOwnFocus() {
    // 获得自己的父容器
    ViewParent parent = getParent();
    if (parent != null) {
      // The parent is made focusable and asked for focus, so that focus leaves this field while
      // staying inside the container.
      ViewGroup viewGroup = (ViewGroup) parent;
      if (viewGroup != null) {
        // 设置容器可以获得焦点
        viewGroup.setFocusable(true);
        viewGroup.setFocusableInTouchMode(true);

        // 请求焦点
        viewGroup.requestFocus();
      }
    }
  }

  /**
   * 获取控件结果
   *
   * @return 控件的值
   */
  public String getResult() {
    String ret = "";
    if (mIsDateView) {
      // 日期控件格式化
      ret = formatDateText();
    } else {
      // 普通文本框，取出值即可
      ret = getText().toString();
    }
    return ret;
  }

  /**
   * 格式化日期文本
   *
   * @return 按值格式输出的日期文本
   */
  private String formatDateText() {
    String newText = getText().toString();
    Date date = null;
    if (!Utils.isEmpty(newText)) {
      // Parses the shown text with the show format and re-formats it with the value format. If
      // parsing fails, the shown text is returned unchanged. Empty text is also returned as is.
      SimpleDateFormat df = new SimpleDateFormat(showFormat, Locale.getDefault());
      try {
        date = df.parse(newText);
        df = new SimpleDateFormat(valueFormat, Locale.getDefault());
        newText = df.format(date);
      } catch (ParseException e) {
        Utils.printException(e);
      }
    }
    return newText;
  }

  @Override
  public void initProperty(String name, String value) {
    // Only "value" and "hold" are held back. resetProperty later replays them through
    // setPropertyByName in HashMap order.
    if (name.equals("value") || name.equals("hold")) {
      if (pendingProperties == null) {
        pendingProperties = new HashMap();
      }
      pendingProperties.put(name, value);
    }
  }

  @Override
  public void resetProperty() {
    String value;
    if (pendingProperties != null) {
      for (String key : (Set<String>) pendingProperties.keySet()) {
        value = (String) pendingProperties.get(key);
        setPropertyByName(key, value);
      }
    }
  }

  @Override
  public void initRealView(Context context) {
    if (mClearButton != null && !mClearImgMode.equals(PropertyImg.IMGMODE.never)) {
      ViewGroup.LayoutParams oldParams = null;
      // On the first call, this field and its clear button are wrapped in a FrameLayout that takes
      // this field's old slot and layout params in the parent. Later calls reuse the
      // wrapper's params.
      if (mClearButton.getParent() == null) {

        oldParams = getLayoutParams();
        ViewGroup parent = (ViewGroup) getParent();

        clearButtonWrapper = new FrameLayout(context);
        clearButtonWrapper.setBackgroundColor(0);

        parent.removeView(this);
        parent.removeView(mClearButton);
        clearButtonWrapper.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        clearButtonWrapper.addView(mClearButton);
        parent.addView(clearButtonWrapper, oldParams);
      } else {
        oldParams = clearButtonWrapper.getLayoutParams();
      }
      if (oldParams != null) {
        //-------------按钮布局
        int d = (int) (oldParams.height * 0.7);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(d, d, Gravity.RIGHT | Gravity.CENTER);
        // Index 2 of the compound drawables is the right drawable. When it exists, the margin also
        // clears that drawable's width.
        if (getCompoundDrawables()[2] != null) {
          params.setMargins(0, 0, getPaddingRight() + imageProperty.getRightDrawableRect().width(), 0);
        } else {
          params.setMargins(0, 0, getPaddingRight(), 0);
        }
        mClearButton.setLayoutParams(params);
      }
    }
  }

  public interface OnChangeListener {
    public void onValueChanged();
  }

  public void setOnChangeListener(OnChangeListener listener) {
    // Only one listener is kept; a later call replaces the earlier one.
    onChangeListener = listener;
  }

  public void closeSoftKeyboard() {
    KeyBoardUtils.closeSoftKeyboard(mActivity);
  }

  @Override
  public void requestLayout() {
    super.requestLayout();
    // The cast assumes the wrapper's parent is an AbsoluteLayout. When params exist, only x and y
    // are moved to the display space's left and top.
    if (clearButtonWrapper != null) {
      Rect space = mLayout.getDisplaySpace();
      AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) clearButtonWrapper.getLayoutParams();
      if (params == null) {
        new AbsoluteLayout.LayoutParams(space.width(), space.height(), space.left, space.top);
      } else {
        params.x = space.left;
        params.y = space.top;
      }
    }

  }
}
