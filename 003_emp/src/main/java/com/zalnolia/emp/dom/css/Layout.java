/*
 * Holds the layout-related style state of one DOM element and turns CSS properties into fields,
 * packed results and view positions. init links the element, its view and the parent element's
 * Layout through node user data, inherits font and spacing from the parent, then lets the style
 * repository fill the element's own styles. setStyleByName parses properties into fields and packs
 * visibility, display and position results with baleStyle. adjustCoordinate later computes the
 * display rectangle, with subclasses supplying adjustPosition, and onApplyStyle and
 * requestPosition push the packed results onto the Android view. Style lookups fall through the
 * local, inherited and default maps in that order.
 */
package com.zalnolia.emp.dom.css;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import com.zalnolia.emp.ElementIndexer;
import com.zalnolia.emp.StyleLayoutHelper;
import com.zalnolia.emp.ViewAlphas;
import com.zalnolia.emp.dom.BaleRepository;
import com.zalnolia.emp.dom.StyleRepository;
import com.zalnolia.emp.WindowRegistry;
import com.zalnolia.emp.RecordingCompose;
import com.zalnolia.emp.gui.AndroidProperty;
import com.zalnolia.emp.gui.Brother;
import com.zalnolia.emp.gui.atom.Body;
import com.zalnolia.emp.gui.atom.Br;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.compose.RepositoryAdjustTask;
import com.zalnolia.emp.tool.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class Layout extends Style {
    /**
     * These negative values are distinct from any non-negative pixel size.
     */
    public static final int MATCH_PARENT = -2;
    public static final int WRAP_CONTENT = -3;
    public static final int DEFAULT_VALUE = -1;

    //css中是否设置了伪类
    private boolean supportPseudoClass = false;

    /* 自身相关的样式 */
    private boolean displayNone = false;
    private boolean visibilityHidden = false;
    //用来处理对position的偏移计算
    protected int mBodyFixedTop = 0;
    /**
     * Written by the parent's reportChildLayout from its border widths and subtracted from x or y
     * in requestPosition; a zero border width leaves the earlier value in place.
     */
    protected int mParentBorderPaddingTop = 0;
    protected int mParentBorderPaddingLeft = 0;

    /**
     * Raw CSS strings, not parsed here; copy hands each non-empty one to child layouts.
     */
    public String mFontColor = null;
    public String mFontSize = null;
    public String mFontWeight = null;
    public String mFontStyle = null;

    //对于文本框内容的说明
    public Rect mPaddingRect = new Rect();
    /**
     * In the shown code only a parent's copy fills this, and it fills it with the parent's padding
     * rectangle.
     */
    public Rect mMarginRect = new Rect();
    /**
     * copy passes rowSpacing into a child's mSpacingX and lineSpacing into its mSpacingY.
     */
    private int lineSpacing = 0;
    private int rowSpacing = 0;

    protected int mSpacingX = 0;

    public int mSpacingY = 0;

    /**
     * All four stay null until adjustCoordinate runs: mNativeSpace is the coordinate before
     * position adjustment, mDisplaySpace the final one, mUsedSpace a copy of the used space, and
     * mParentSpace the caller's rectangle kept by reference.
     */
    protected Rect mDisplaySpace = null;
    protected Rect mNativeSpace = null;
    protected Rect mParentSpace = null;
    protected Rect mUsedSpace = null;

    public int mLineNumber = 0;
    protected ArrayList mChildRowBlocks = new ArrayList();

    /**
     * Window id kept as a string; when non-null at init time, parseInt turns it back into the key
     * that selects that window's style repository.
     */
    private String onPopWindow = null;//判断当前style是否在弹出框中

    //样式余留（每个textview的外观样式）
    private Map localRepository = new HashMap();
    //样式库（解析xml css布局时，追加的样式）
    protected Map mInheritRepository = new HashMap();
    //样式默认库
    private Map defaultRepository = new HashMap();

    public Element mElement = null;


    protected EMPRender mEMPRender = null;

    protected StyleRepository mStyleRepository = null;

    public View mView = null;

    /**
     * 持有父类
     */
    public Layout mParentLayout = null;
    /**
     * Set when a fixed-position element has no earlier sibling group, or when a hidden element
     * follows a Br view.
     */
    public boolean mIsNextControlNewLine = false;

    //@property当前控件是否有右孩子
    protected boolean mHasRightChild = false;

    public Element getElement() {
        return mElement;
    }

    public void setElement(Element element) {
        this.mElement = element;
    }

    /**
     * 获取EMPRender
     */
    public EMPRender getEMPRender() {
        return mEMPRender;
    }

    /**
     * Must run after the parent element's init: the parent Layout is read from the parent node's
     * "user_data_style", which is null until that parent registered itself. This Layout registers
     * itself before anything else so its own children can find it, and setOnPopWindow must be
     * called first for the window repository swap to take effect.
     */
    public void init(EMPRender empRender, Element element) {
        mEMPRender = empRender;
        this.mElement = element;
        this.mView = (View) element.getUserData("user_data_view");
        this.mElement.setUserData("user_data_style", this, null);
        Node n = this.mElement.getParentNode();
        if (n != null) {
            mParentLayout = (Layout) n
                    .getUserData("user_data_style");
        }
        // Inheritance runs before onFillStyle, so the element's own styles filled afterwards
        // override inherited font and spacing values.
        onInheritStyle();
        mStyleRepository = mEMPRender.getEMPDocument()
                .getStyleRepository();

        if(onPopWindow!= null){
            // A non-numeric id makes parseInt throw NumberFormatException.
            int windowId = Integer.parseInt(onPopWindow);
            mStyleRepository = (StyleRepository) WindowRegistry.getStyleRepositories().get(windowId);
        }
        //初始化样式
        mStyleRepository.onFillStyle(mElement, this, mEMPRender.getEMPDocument());

        BgStyle dcs = (BgStyle) findStyle(BgStyle.class);
        if (dcs != null) {
            dcs.setElement(mElement);
        }
        // Defaults are only read through getDefaultStyleByName, and only when the superclass
        // default is null.
        initDefaultStyles();
    }

    /**
     * 初始化样式库
     */
    private void initDefaultStyles() {
        defaultRepository.put("display", "block");
        defaultRepository.put("visibility", "visible");
    }

    /**
     * 继承父样式
     */
    public void onInheritStyle() {
        // Effect flag 8 is the one setStyleByName sets for every font, padding and spacing
        // property, so children inherit only from a parent that had at least one of those set.
        if (mParentLayout != null && mParentLayout.isEffect(8)) {
            mParentLayout.copy(this);
        }
    }


    @Override
    public String getDefaultStyleByName(String name) {
        // The superclass default wins; the local default map is used only when it returns null.
        return super.getDefaultStyleByName(name) != null ? super.getDefaultStyleByName(name) : (String) defaultRepository
                .get(name);
    }

    @Override
    public String getIllegalStyleByName(String name) {
        return super.getIllegalStyleByName(name);
    }

    /**
     * Lookup order: the superclass illegal-style check, then local values, then inherited values,
     * then defaults. For background-image, "url(a.png)" loses "url" to give "(a.png)", then the
     * outer characters are cut to give "a.png". Every "url" in the value is removed, not only the
     * prefix. An empty result is returned as null.
     */
    public String getStyleByName(String name) {
        //继承容器的非法检测
        String style = getIllegalStyleByName(name);
        if (style == null) {
            style = (String) localRepository.get(name);
        }
        if (style == null) {
            style = (String) mInheritRepository.get(name);
        }
        if (style == null) {
            style = getDefaultStyleByName(name);
        }
        if (name.equals("background-image") && style != null && style.startsWith("url(")) {
            String temp = style.replace("url", "");
            style = temp.substring(1, temp.length() - 1);
        }
        return Utils.isEmpty(style) ? null : style;
    }

    /**
     * The raw value is recorded locally before normal parsing, so getStyleByName returns it even
     * if parsing ignores the name.
     */
    public Style setStyleByName(String name, String value, boolean localFlag) {
        if (localFlag) {
            localRepository.put(name, value);
        }
        return setStyleByName(name, value);
    }

    @Override
    public Style setStyleByName(String name, String value) {
        // When the superclass handles the name, its result is returned and none of Layout's own
        // handling runs.
        Style style = super.setStyleByName(name, value);
        if (style != null) {
            return style;
        }
        if (name.equals("visibility")) {
            /*
                hidden  不可见
                visible ·可见
             */
            visibilityHidden = value.equalsIgnoreCase("hidden");
            displayNone = false;
            baleStyle(name, Boolean.valueOf(visibilityHidden));
        } else if (name.equals("display") && !containsStyle("visibility")) {
            displayNone = value.equalsIgnoreCase("none");
            mElement.setAttribute("hide", String.valueOf("none".equals(value)));
            baleStyle(name, Boolean.valueOf(displayNone));
        } else if (name.equals("position")) {
            Element parent = (Element) mElement.getParentNode();
            // Position is only packed for direct children of body; for other elements nothing is
            // stored, but the method still returns this.
            if (parent.getNodeName().equals("body")) {
                boolean preEmpty = false;
                boolean sufEmpty = false;
                // For Brother views, adjacent siblings with the same tag, type and name attribute
                // are skipped, so a run of such controls is treated as one block when testing
                // whether anything comes before or after it.
                if (mView instanceof Brother) {
                    final String tagName = mElement.getTagName();
                    final String type = mElement.getAttribute("type");
                    final String groupName = mElement.getAttribute("name");
                    Element previewSibling = ElementIndexer
                            .previousElementSibling(mElement);
                    while (previewSibling != null) {
                        final String _tagName = previewSibling.getTagName();
                        final String _type = previewSibling.getAttribute("type");
                        final String _groupName = previewSibling.getAttribute("name");
                        if (tagName.equals(_tagName) && type.equals(_type)
                                && groupName.equals(_groupName)) {
                            previewSibling = ElementIndexer
                                    .previousElementSibling(previewSibling);
                        } else {
                            break;
                        }
                    }

                    preEmpty = previewSibling == null;

                    Element nextElement = ElementIndexer
                            .nextElementSibling(mElement);
                    while (nextElement != null) {
                        final String _tagName = nextElement.getTagName();
                        final String _type = nextElement.getAttribute("type");
                        final String _groupName = nextElement.getAttribute("name");
                        if (tagName.equals(_tagName) && type.equals(_type)
                                && groupName.equals(_groupName)) {
                            nextElement = ElementIndexer
                                    .nextElementSibling(nextElement);
                        } else {
                            break;
                        }
                    }
                    sufEmpty = nextElement == null;
                } else {
                    preEmpty = ElementIndexer.previousElementSibling(mElement) == null;
                    sufEmpty = ElementIndexer.nextElementSibling(mElement) == null;
                }
                int align = 0;
                if (value.equals("fixed")) {
                    // fixed with nothing before the block gives -1 and forces the next control
                    // onto a new line; fixed with nothing after gives -2; fixed in the middle
                    // gives 0. For example, a first child of body gives -1 even if it is also the
                    // last. toplevel gives -3, any other value 0, and onApplyStyle relocates only
                    // negative values.
                    align = (preEmpty) ? -1 : (sufEmpty) ? -2 : 0;
                    if(align == -1){
                        mIsNextControlNewLine = true;
                    }
                } else if (value.equals("toplevel")) {
                    align = -3;
                }

                baleStyle(name, Integer.valueOf(align));
            }
        } else if (name.equals("color")) {
            mFontColor = value;
            // Marks the layout so onInheritStyle in child layouts copies the font values.
            setEffect(8);
        } else if (name.equals("font-size")) {
            mFontSize = value;
            setEffect(8);
        } else if (name.equals("font-weight")) {
            mFontWeight = value;
            setEffect(8);
        } else if (name.equals("font-style")) {
            mFontStyle = value;
            setEffect(8);
        } else if (name.equals("padding-left")) {
            // Converted with Utils.defaultToScreen and truncated to int.
            mPaddingRect.left = (int) Utils.defaultToScreen(value);
            setEffect(8);
        } else if (name.equals("padding-top")) {
            mPaddingRect.top = (int) Utils.defaultToScreen(value);
            setEffect(8);
        } else if (name.equals("padding-right")) {
            mPaddingRect.right = (int) Utils.defaultToScreen(value);
            setEffect(8);
        } else if (name.equals("padding-bottom")) {
            mPaddingRect.bottom = (int) Utils.defaultToScreen(value);
            setEffect(8);
        } else if (name.equals("line-spacing")) {
            lineSpacing = (int) Utils.defaultToScreen(value);
            setEffect(8);
        } else if (name.equals("row-spacing")) {
            rowSpacing = (int) Utils.defaultToScreen(value);
            setEffect(8);
        } else {
            // null tells the caller that neither the superclass nor Layout recognised the name.
            return null;
        }
        return this;
    }

    /**
     * values[0] is the value; a trailing "true" stores it locally. For view_scale, values[0] and
     * values[1] are the x and y factors, which are parsed with Float.valueOf and so throw
     * NumberFormatException on non-numeric text. The own rectangle is zoomed around its centre,
     * then StyleLayoutHelper zooms the children.
     */
    public void setStyle(String name, String... values) {
        String value = values[0];
        //若values长度大于1并且最后参数为true,则将该样式保存一份
        boolean effect = values.length > 1 && values[values.length - 1].equals("true");
        if (effect) {
            localRepository.put(name, value);
        }
        if ("view_scale".equals(name) && values.length >= 2) {// 直接通过CSS文件进行缩放
            float scaleX = Float.valueOf(values[0]);
            float scaleY = Float.valueOf(values[1]);
            zoom(scaleX, scaleY, true);
            StyleLayoutHelper.zoomChildren(mElement, scaleX, scaleY);
        }
    }

    public void setStyleRefreshUI(String styleName, String... values) {
        String value = values[0];
        // The relayout only happens with exactly two values; view_alpha uses only the first value.
        if ("view_scale".equals(styleName)) {
            if (values.length == 2) {
                requestLayout();
                StyleLayoutHelper.requestChildrenLayout(mElement);
            }
        } else if ("view_alpha".equals(styleName)) {
            float vAlpha = Float.valueOf(value);  // 改变透明度
            ViewAlphas.setElementAlpha(mElement, vAlpha);
        }
    }

    /**
     * Needs mDisplaySpace, so adjustCoordinate must have run. When bCen is true the centre stays
     * put: width 100 at scaleX 1.2 gives 120, left moves by -floor(10) = -10 and right becomes
     * left + 120. Otherwise each edge is multiplied from the origin, with floor on left/top and
     * ceil on right/bottom, so rounding never shrinks the rectangle.
     */
    public void zoom(float scaleX, float scaleY, boolean bCen) {
        float oldWeight = mDisplaySpace.width();
        float oldHeight = mDisplaySpace.height();
        float newWeight = oldWeight * scaleX;
        float newHeight = oldHeight * scaleY;


        if (bCen) {
            mDisplaySpace.left += -(int) Math.floor((newWeight - oldWeight) / 2);
            mDisplaySpace.right = (int) Math.ceil(mDisplaySpace.left + newWeight);
            mDisplaySpace.top += -(int) Math.floor((newHeight - oldHeight) / 2);
            mDisplaySpace.bottom = (int) Math.ceil(mDisplaySpace.top + newHeight);
        } else {
            mDisplaySpace.left = (int) Math.floor(mDisplaySpace.left * scaleX);
            mDisplaySpace.right = (int) Math.ceil(mDisplaySpace.right * scaleX);
            mDisplaySpace.top = (int) Math.floor(mDisplaySpace.top * scaleY);
            mDisplaySpace.bottom = (int) Math.ceil(mDisplaySpace.bottom * scaleY);
        }
    }

    public int getHeight() {
        // The computed display rectangle is preferred; the view's own size is used only before
        // adjustCoordinate has run.
        if (mDisplaySpace != null) {
            return mDisplaySpace.height();
        }
        return mView.getHeight();
    }

    public int getWidth() {
        if (mDisplaySpace != null) {
            return mDisplaySpace.width();
        }
        return mView.getWidth();
    }

    //动态生成的空间坐标
    public void requestLayout() {
        ViewGroup.LayoutParams params = mView.getLayoutParams();
        Rect coordinate = mDisplaySpace;

        if (params == null || coordinate == null) {
            mEMPRender.errorAlert("节点尚未添加到ViewGroup中， 因此LayoutParams为空！！");
            return;
        }
        if (params instanceof AbsoluteLayout.LayoutParams) {
            AbsoluteLayout.LayoutParams absParams = (AbsoluteLayout.LayoutParams) params;
            absParams.x = coordinate.left;
            absParams.y = coordinate.top;
            absParams.height = coordinate.height();
            absParams.width = coordinate.width();
        } else if (params instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams relaParams = (RelativeLayout.LayoutParams) params;
            relaParams.width = coordinate.width();
            relaParams.height = coordinate.height();
        }

        mView.requestLayout();
    }

    public abstract Rect getDefaultSpace(Rect coordinate, Rect space);

    public abstract void adjustSpace(Rect coordinate, Rect space);

    /**
     * Empty hook called first by adjustCoordinate, which passes the parent space as the second
     * argument and the used space as the third.
     */
    public void applyCoordinate(Rect coordinate, Rect associatedSpace,
                                Rect space) {

    }

    /**
     * Called by adjustCoordinate only for elements that are neither display:none nor float views.
     */
    public abstract void adjustPosition(Rect coordinate, Rect parentSpace, Rect space);

    /**
     * Looks for a BgStyle, else falls back to the Filter style cast to BgStyle. Only a ViewGroup
     * whose decoration passes orDecorate(7680) passes its left border width (index 0) and top
     * border width (index 1) to the child; zero widths are skipped.
     */
    public void reportChildLayout(Layout childLayout) {
        BgStyle dcs = (BgStyle) findStyle(BgStyle.class);
        if (dcs == null) {
            dcs = (BgStyle) findStyle(Filter.class);
        }
        if (mView != null && mView instanceof ViewGroup && dcs != null
                && dcs.orDecorate(7680)) {
            int[] values = dcs.getBorderWidths();
            if (values[0] != 0) {
                childLayout.setParentBorderPaddingLeft(values[0]);
            }
            if (values[1] != 0) {
                childLayout.setParentBorderPaddingTop(values[1]);
            }
        }
    }

    /**
     * Order matters: the parent reports border offsets to this layout before adjustPosition runs,
     * and mNativeSpace records the coordinate before any position change. A display:none element
     * without a fixed location is moved onto the previous sibling's display position, so it takes
     * no space of its own. With no previous sibling the coordinate stays unchanged.
     */
    public final void adjustCoordinate(Rect coordinate, Rect space, Rect associatedSpace1) {
        applyCoordinate(coordinate, space, associatedSpace1);
        mNativeSpace = new Rect(coordinate);
        mUsedSpace = new Rect(associatedSpace1);
        mParentSpace = space;
        //计算容器内元素坐标
        if (mParentLayout != null) {
            mParentLayout.reportChildLayout(this);
        }
        if (displayNone) {
            if (fixLocation()) {
                /*
                  位置固定时不进行Space的调整
                 */
            } else {
                Element pre = ElementIndexer.previousElementSibling(mElement);
                if (pre != null) {
                    Layout style = (Layout) pre.getUserData("user_data_style");
                    Rect previewSpace = style == null ? new Rect()
                            : style.getDisplaySpace() == null ? new Rect() : style
                            .getDisplaySpace();
                    if ((View) pre.getUserData("user_data_view") instanceof Br) {
                        mIsNextControlNewLine = true;
                    }
                    // Neither axis fixed: both coordinates come from the previous sibling. Only y
                    // fixed: x comes from it. Otherwise x is kept and y is taken from it.
                    if (!fixY() && !fixX()) {
                        coordinate.offsetTo(previewSpace.left, previewSpace.top);
                    } else if (!fixX()) {
                        coordinate.offsetTo(previewSpace.left, coordinate.top);
                    } else {
                        coordinate.offsetTo(coordinate.left, previewSpace.top);
                    }
                }
            }
        } else if (!isFloatView()) {
            adjustPosition(coordinate, space, associatedSpace1);
        }
        // The final rectangle is also packed, which is what onApplyStyle and requestPosition read
        // back with getRect(null).
        mDisplaySpace = new Rect(coordinate);
        baleStyle(coordinate);
        clearEffect(47);
    }

    @Override
    public void onApplyStyle(Element element, View view,
                             BaleRepository priRepository) {
        // visibility takes precedence; display is applied only when no visibility entry was
        // packed, and any running animation is cleared before the view goes GONE or VISIBLE.
        if (priRepository.containsKey("visibility")) {
            view.setVisibility(priRepository
                    .getBoolean("visibility") ? View.INVISIBLE
                    : View.VISIBLE);
        } else if (priRepository.containsKey("display")) {
            boolean displayNone = priRepository.getBoolean("display");
            if (view != null && view.getAnimation() != null) {
                view.clearAnimation();
            }
            view.setVisibility(displayNone ? View.GONE
                    : View.VISIBLE);
        }
        Rect correctCoordinate = priRepository.getRect(null);//获取修正坐标样式
        // 移动位置 目前设置完新的位置后，是直接记下位置
        if (priRepository.containsKey("position") && correctCoordinate != null) {
            Element parentNode = (Element) element.getParentNode();
            int designation = priRepository.getInt("position");
            // Negative values come only from fixed or toplevel on a child of body; the view leaves
            // its current parent and the body's view re-adds it at that placement with the
            // corrected rectangle.
            if (designation < 0) {
                //根元素删除掉子控件,将body忽略掉
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) {
                    parent.removeView(view);
                }
                //按位置添加新的空间到界面中去
                Body body = (Body) parentNode
                        .getUserData("user_data_view");
                body.addPositionView(element, designation, correctCoordinate);
            }
        }
        requestPosition(element, view, priRepository);
    }

    /**
     * The rectangle packed by adjustCoordinate is applied once, then removed with put(null, null)
     * so later passes skip it. In an AbsoluteLayout the parent border and body fixed offsets are
     * subtracted: top 120, mBodyFixedTop 40 and border top 2 give y = 78. Params of other types
     * only get the size, and a view without params gets new plain ViewGroup params.
     */
    protected void requestPosition(Element element, View view,
                                   BaleRepository priRepository) {
        Rect correctCoordinate = priRepository.getRect(null);
        if (correctCoordinate != null) {
            ViewGroup.LayoutParams params = view
                    .getLayoutParams();
            if (params == null) {
                view.setLayoutParams(new ViewGroup.LayoutParams(
                        correctCoordinate.width(), correctCoordinate
                        .height()));
            } else if (params instanceof AbsoluteLayout.LayoutParams) {
                AbsoluteLayout.LayoutParams absParams = (AbsoluteLayout.LayoutParams) params;
                absParams.x = correctCoordinate.left
                        - mParentBorderPaddingLeft;
                absParams.y = correctCoordinate.top - mBodyFixedTop
                        - mParentBorderPaddingTop;
                absParams.height = correctCoordinate.height();
                absParams.width = correctCoordinate.width();
            } else if (params instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams relaParams = (RelativeLayout.LayoutParams) params;
                relaParams.width = correctCoordinate.width();
                relaParams.height = correctCoordinate.height();
            } else {
                params.width = correctCoordinate.width();
                params.height = correctCoordinate.height();
            }
            view.requestLayout();
            priRepository.put(null, null);
        }
    }

    /**
     * Deep copy, so styles the child already holds locally are kept.
     */
    public void copy(Layout layout) {
        copy(layout, true);
    }

    /**
     * copy (object)
     * @param layout 需要执行copy的对象
     * @param deep   为true时不覆盖目标已在本地仓库中设置的样式
     */
    protected void copy(Layout layout, boolean deep) {
        // The child's margin receives this layout's padding rectangle.
        layout.mMarginRect.set(mPaddingRect);
        layout.mSpacingX = rowSpacing;
        layout.mSpacingY = lineSpacing;

        // With deep set, a font value the child stored locally is kept. Each value passed down is
        // also recorded in this layout's own inherited map, not in the child's, and empty values
        // are not passed.
        if (!deep || !layout.checkInRepository("color")) {
            if (!Utils.isEmpty(mFontColor)) {
                mInheritRepository.put("color", mFontColor);
                layout.setStyleByName("color", mFontColor);
            }
        }
        if (!deep || !layout.checkInRepository("font-size")) {
            if (!Utils.isEmpty(mFontSize)) {
                mInheritRepository.put("font-size", mFontSize);
                layout.setStyleByName("font-size", mFontSize);
            }
        }
        if (!deep || !layout.checkInRepository("font-weight")) {
            if (!Utils.isEmpty(mFontWeight)) {
                mInheritRepository.put("font-weight", mFontWeight);
                layout.setStyleByName("font-weight", mFontWeight);
            }
        }
        if (!deep || !layout.checkInRepository("font-style")) {
            if (!Utils.isEmpty(mFontStyle)) {
                mInheritRepository.put("font-style", mFontStyle);
                layout.setStyleByName("font-style", mFontStyle);
            }
        }

    }

    @Override
    public void onAdjustStyle(Element element, BaleRepository style) {
        // 看此对象是否已经被回收
        View view = (View) element.getUserData("user_data_view");
        if (view == null) {
            return;
        }

        if (element.hasAttribute("enable")) {
            // enable is applied only to ViewGroup views, and only while no rendering is in
            // progress.
            if (!RecordingCompose.isRendering()) {
                if (view instanceof ViewGroup)
                    AndroidProperty.setEnabled(element, view);
            }
        }
    }

    public void adjustRepository(RepositoryAdjustTask adjustTask) {
        adjustTask.runAdjust(mEMPRender);
    }

    /**
     * 获取显示区域
     */
    public final Rect getDisplaySpace() {
        return mDisplaySpace;
    }

    /**
     * 获取父容器空间
     */
    public final Rect getParentSpace() {
        return mParentSpace;
    }

    /*
        获取使用维度
     */
    public Rect getUsedSpace() {
        // Returns a copy, so callers can change it without touching mUsedSpace.
        return new Rect(mUsedSpace);
    }

    public Rect getNativeSpace() {
        return mNativeSpace;
    }

    /*
        获取本地仓库
     */
    public Map getRepository() {
        // The live map is returned, so changes to it affect getStyleByName and copy.
        return localRepository;
    }

    /*
        检查该样式是否在本地仓库中
     */
    public boolean checkInRepository(String name) {
        return localRepository.containsKey(name);
    }


    /*
        ---------------------------    Fix系列设定维度坐标相关 ----------------------------------
     */
    public boolean fixX() {
        return false;
    }

    public boolean fixY() {
        return false;
    }

    public boolean fixTop() {
        return false;
    }

    public boolean fixBottom() {
        return false;
    }

    public boolean fixLocation() {
        return false;
    }

    public boolean fixSize() {
        return false;
    }

    public boolean fixHeight() {
        return false;
    }

    public boolean fixWidth() {
        return false;
    }


    public void setParentBorderPaddingLeft(int p) {
        mParentBorderPaddingLeft = p;
    }

    public void setParentBorderPaddingTop(int p) {
        mParentBorderPaddingTop = p;
    }

    public void setBodyFixedTop(int bFixedTop) {
        mBodyFixedTop = bFixedTop;
    }


    public int getVisibility() {
        // INVISIBLE keeps the element's space while GONE drops it; visibilityHidden is checked
        // first, so it decides when both flags are set.
        if (!displayNone && !visibilityHidden) {
            return View.VISIBLE;
        }
        if (visibilityHidden) {// 不可见，但天然占位
            return View.INVISIBLE;
        }
        return View.GONE;
    }

    public ArrayList getChildRowBlocks() {
        return mChildRowBlocks;
    }

    public int getLineNumber() {
        return mLineNumber;
    }

    /**
     * Reruns adjustCoordinate with a rectangle at the origin that has the current display size, so
     * adjustPosition places it again. mUsedSpace itself, not a copy, is passed on as the used
     * space.
     */
    public void requstLayout() {
        Rect coordinate = new Rect();
        coordinate.right = mDisplaySpace.width();
        coordinate.bottom = mDisplaySpace.height();
        adjustCoordinate(coordinate, mParentSpace, mUsedSpace);
    }

    /**
     * Must be called before init, which is where the id is read.
     */
    public void setOnPopWindow(int value){
        onPopWindow = String.valueOf(value);
    }

    public String getOnPopWindow(){
        return onPopWindow;
    }

    public boolean isSupportPseudoClass() {
        return supportPseudoClass;
    }

    public void setSupportPseudoClass(boolean supportPseudoClass) {
        this.supportPseudoClass = supportPseudoClass;
    }
}
