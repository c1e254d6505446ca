/*
 * A single-line button element that reads border, image and value attributes from its XML element
 * and sizes itself through a FontLayout whose default space widens by the widths of its left and
 * right images, capped to the space offered. At init it also finds its enclosing form or body
 * element; before each draw it applies a state-dependent font size, and it throttles clicks
 * through a delay handler whose interval the "delay" property sets in seconds.
 */
package com.zalnolia.emp.gui.atom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.widget.Button;

import com.zalnolia.emp.FontSizeAware;
import com.zalnolia.emp.XmlInitializable;
import com.zalnolia.emp.dom.css.BgStyle;
import com.zalnolia.emp.dom.css.FontLayout;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.gui.GUIPropertyAdjustment;
import com.zalnolia.emp.gui.GUIView;
import com.zalnolia.emp.gui.atom.atomrela.FontSizeStateList;
import com.zalnolia.emp.gui.atom.property.PropertyBorder;
import com.zalnolia.emp.gui.atom.property.PropertyDelay;
import com.zalnolia.emp.gui.atom.property.PropertyImg;
import com.zalnolia.emp.gui.atom.property.handle.ClickDelayHandler;
import com.zalnolia.emp.tool.ControlConfig;
import com.zalnolia.emp.tool.Utils;

import org.w3c.dom.Element;

/**
 * @category com.zalnolia.emp.gui.atom.InputButton
 */
public class InputButton extends Button implements XmlInitializable, FontSizeAware, GUIPropertyAdjustment, GUIView, PropertyDelay {
    /**
     * Built in init and returned by onBuildLayout, so it is null until init runs.
     */
    protected FontLayout mFontLayout = null;
    protected Element mElement = null;

    private BgStyle bgStyle = null;


    public PropertyImg imgProperty = new PropertyImg();

    //fontSize in state list
    private FontSizeStateList fontSizeStates = null;

    //handler for click fast
    private ClickDelayHandler clickDelayHandler =
            new ClickDelayHandler(ControlConfig.InputButton.DEF_DELAY);

    /**
     * Nearest form or body ancestor, found once in init; null when none is found.
     */
    private Element formElement = null;


    public InputButton(Context context) {
        super(context);
        setEnabled(true);
        setFocusable(false);
        setFocusableInTouchMode(false);
        // Keeps the label on one line and ends overflowing text with an ellipsis.
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
        setPadding(Utils.defaultToScreenPositive(ControlConfig.InputButton.DEF_PADDING_LEFT),
                Utils.defaultToScreenPositive(ControlConfig.InputButton.DEF_PADDING_TOP),
                Utils.defaultToScreenPositive(ControlConfig.InputButton.DEF_PADDING_RIGHT),
                Utils.defaultToScreenPositive(ControlConfig.InputButton.DEF_PADDING_BOTTOM));
    }


    /**
     * initialize, analysis of xml data
     */
    public void init(Element element) {
        mElement = element;
        bgStyle = new BgStyle();
        // Adjust background and border attributes
        PropertyBorder propertyBorder = new PropertyBorder(bgStyle);
        propertyBorder.checkBorderProperty(element);

        imgProperty.setIsHavePos(true);
        imgProperty.checkImg(element);

        // A missing or empty value leaves the current text as it is.
        if (element.hasAttribute("value")) {
            String str = element.getAttribute("value");
            if (!Utils.isEmpty(str)) {
                setText(str);
            }
        }

        mFontLayout = new FontLayout(this, bgStyle,
                Utils.defaultToScreenPositive(ControlConfig.InputButton.DEF_WIDTH),
                Utils.defaultToScreenPositive(ControlConfig.InputButton.DEF_HEIGHT), 1) {
            public Rect getDefaultSpace(Rect newArea, Rect className) {
                Rect rect = super.getDefaultSpace(newArea, className);

                // The image area is the rect minus the borders: indices 0 and 2 from the width, 1
                // and 3 from the height, so a 200-wide rect with both widths 2 leaves 196.
                imgProperty.applyImage(mTextView, rect.width() - bgStyle.getBorderWidths()[0] - bgStyle.getBorderWidths()[2],
                        rect.height() - bgStyle.getBorderWidths()[1] - bgStyle.getBorderWidths()[3]);

                // A width in the style repository wins; otherwise image widths are added, e.g.
                // right 100 with only a 24-wide left image gives 124.
                if (checkInRepository("width"))
                    rect.right = getCssScreenWidth();
                else if ((imgProperty.getLeftDrawableRect() != null) && (imgProperty.getRightDrawableRect() == null)) {
                    rect.right += imgProperty.getLeftDrawableRect().width();
                } else if ((imgProperty.getLeftDrawableRect() == null) && (imgProperty.getRightDrawableRect() != null)) {
                    rect.right += imgProperty.getRightDrawableRect().width();
                } else if ((imgProperty.getLeftDrawableRect() != null) && (imgProperty.getRightDrawableRect() != null)) {
                    rect.right += imgProperty.getRightDrawableRect().width() + imgProperty.getLeftDrawableRect().width();
                }

                // Caps the width to the space offered: with newArea.right at 110, a rect reaching
                // 124 is cut back to 110.
                if (rect.width() > newArea.width()) rect.right = newArea.right;
                return rect;
            }
        };
        mFontLayout.setSupportPseudoClass(true);
        mFontLayout.getFontStyle().setFixTextAlign("center");
        // Found once here, so later moves of the element in the tree are not reflected.
        formElement = findFormElement(element);
    }


    public void onBindElement(Element paramElement) {

    }

    public Layout onBuildLayout() {
        return mFontLayout;
    }

    private Element findFormElement(Element element) {
        // The search starts at the parent, so the element itself is never returned.
        Element temp = (Element) element.getParentNode();

        while (temp != null) {
            if (temp.getTagName() != null) {
                if ("form".equals(temp.getTagName()) || "body".equals(temp.getTagName())) {
                    return temp;
                }
            }
            // Stops with null when the next parent is not an element node, such as the document
            // itself.
            if (temp.getParentNode().getNodeType() != Element.ELEMENT_NODE) {
                return null;
            }
            temp = (Element) temp.getParentNode();
        }
        return null;
    }

    /**
     * apply the state dependent font size before drawing
     */
    protected void onDraw(Canvas canvas) {
        // Applied before super.onDraw so this draw already uses the state's size.
        if (fontSizeStates != null) {
            fontSizeStates.applyTextSize(InputButton.this);
        }
        super.onDraw(canvas);
    }

    public boolean setPropertyByName(String name, String paramString) {
        if (name.equals("value")) {
            setText(paramString);
            return true;
        } else if (name.equals("delay")) {
            // Seconds are turned into milliseconds, e.g. "0.5" gives 500; a non-numeric value
            // makes parseFloat throw, and this branch returns false.
            float value = Float.parseFloat(paramString);
            //The Unit is second
            clickDelayHandler.setInterval((int) (value * 1000));
        }
        return false;
    }

    public String getPropertyValue(String paramString) {
        return null;
    }

    /**
     * Method is invoked when lua to set the change request
     * the just back some of the properties
     */
    public boolean luaPropertyAdjustment(String propName, String propValue) {
        boolean result = false;
        if (!Utils.isEmpty(propName)) {
            if ("text".equals(propName)
                    || "value".equals(propName)) {
                // Writes both attributes so either name reads back the new value; the displayed
                // text is not changed here.
                mElement.setAttribute("text", propValue);
                mElement.setAttribute("value", propValue);
                result = true;
            }
        }
        return result;
    }


    /**
     * Method called when click and return if fast
     */
    public boolean isFastClick() {
        return clickDelayHandler.checkClickFast();
    }


    /**
     * get form which the button belongs to
     */
    public Element getFormElement() {
        return formElement;
    }

    /**
     * set the font size state list
     *
     * @param stateList
     */
    public void setFontSize(FontSizeStateList stateList) {
        this.fontSizeStates = stateList;
    }
}
