/*
 * Turns DOM elements into Android views and applies every later UI change by posting messages to
 * one Handler, so draws, property and style updates, window show and hide, and queued tasks run in
 * queue order on the looper of the thread that built the factory. Callers go through the on… entry
 * points, which pack an element, window, Runnable or UiTask with its arguments into a message
 * whose code handleMessage switches on; onCreateGUIView instead builds the view directly.
 * drawElement attaches an element's view under its parent's view, applies its Layout style and
 * wires DOM event attributes to script calls through bindEventListeners. Views, styles and
 * listeners are shared with the rest of the engine through the element's user data keys.
 * lastElement remembers the current root, so the next animated root draw can flip from it.
 */
package com.zalnolia.emp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.gui.AndroidProperty;
import com.zalnolia.emp.gui.GUIElement;
import com.zalnolia.emp.gui.GUIFactory;
import com.zalnolia.emp.gui.GUIPropertyAdjustment;
import com.zalnolia.emp.gui.GUIRealView;
import com.zalnolia.emp.gui.GUIRepository;
import com.zalnolia.emp.gui.GUISelfClickHandler;
import com.zalnolia.emp.gui.GUISelfOnClick;
import com.zalnolia.emp.gui.GUIView;
import com.zalnolia.emp.gui.atom.InputText;
import com.zalnolia.emp.gui.atom.TableScrollTable;
import com.zalnolia.emp.gui.atom.keyboard.helper.RYTKeyboardManager;
import com.zalnolia.emp.gui.atom.property.PropertyDelay;
import com.zalnolia.emp.gui.dialog.GUIWindow;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.compose.Compose;
import com.zalnolia.emp.tool.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 渲染器
 */
public class AndroidGUIFactory extends GUIFactory {
    protected final String TAG = AndroidGUIFactory.class.getSimpleName();

    /**
     * Bundle keys under which the animation type, the page listener and the reset-property flag
     * travel with queued messages.
     */
    private final String ANIMATION_KEY = "animation";
    private final String ON_PAGE_LISTENER_KEY = "onPageListener";
    private final String INIT_PROPERTY_KEY = "init_property";

    /**
     * Application context, used only to build the PageFlipper for animated page changes.
     */
    Context appContext = null;
    public Activity activity;
    private Handler handler;
    /**
     * Root element most recently put on screen by code 2; its view becomes the outgoing page of
     * the next animated root draw.
     */
    GUIElement lastElement = null;

    /**
     * The no-argument Handler binds to the looper of the constructing thread, and handled messages
     * call setContentView, so the factory has to be built on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    public AndroidGUIFactory(Activity activity, final EMPRender render) {
        super(render);
        this.activity = activity;
        appContext = this.activity.getApplicationContext();

        // 界面操作统一经由handler按顺序处理
        handler = new Handler() {
            public void handleMessage(Message msg) {
                try {
                    // Message codes: 1 draw element, 2 draw root, 3 hide window, 4 show window, 5
                    // set property, 6 reapply style, 7 run a Runnable; any other code, including
                    // the 0 sent by postUiTask, is treated as a UiTask.
                    switch (msg.what) {
                        case 1: {
                            // 绘制元素
                            GUIElement element = (GUIElement) msg.obj;
                            // Set by onDrawElement; true makes drawElement call resetProperty on
                            // PropertyCapable views.
                            boolean initProperty = msg.getData().getBoolean(INIT_PROPERTY_KEY);
                            drawElement(element, true, initProperty);
                            break;
                        }
                        case 2: {
                            // 绘制根元素
                            GUIElement element = (GUIElement) msg.obj;
                            View view = (View) element.getView();
                            // A root with no view is dropped without notice, and lastElement stays
                            // on the previous root.
                            if (view == null) {
                                break;
                            }
                            // Keyboards opened on the outgoing page are closed before its content
                            // is replaced.
                            RYTKeyboardManager.getInstance().closeAllKeyBoard(activity);
                            int animation = msg.getData().getInt(ANIMATION_KEY);
                            // Animation type 0, which is also what getInt returns when the key is
                            // absent, swaps the content view directly and hands the listener to
                            // the render's task pool; any other type goes through a PageFlipper.
                            if (animation == 0) {
                                activity.setContentView(view);
                                // Drawn after setContentView, so style is applied to a view
                                // already in the window; isAnimation false leaves any running
                                // animation on the root untouched.
                                drawElement(element, false, false);
                                Compose.OnPageListener l = (Compose.OnPageListener) msg.getData().getSerializable(ON_PAGE_LISTENER_KEY);
                                if (l != null) {
                                    mEMPRender.runTask(new PageListenerTask(this, 0, l));
                                }
                            } else {
                                // The previous root's view becomes the flipper's first page and
                                // the new view the second, so showNext animates from old to new.
                                View last = (View) lastElement.getView();
                                // 使用动画
                                PageFlipper flipper = new PageFlipper(appContext);
                                flipper.setRender(mEMPRender);
                                flipper.setAnimationStyle(animation);
                                flipper.pushPage(last);
                                flipper.pushPageWithAnimation(view);
                                activity.setContentView(flipper);
                                drawElement(element, false, false);
                                // In the animated case the listener goes to the flipper instead of
                                // the task pool.
                                flipper.setPageListener((Compose.OnPageListener) msg.getData().getSerializable(ON_PAGE_LISTENER_KEY));
                                flipper.showNext();
                            }
                            // Recorded only after a successful root draw, for the next animated
                            // transition.
                            lastElement = element;
                            break;
                        }
                        case 3: {
                            // 隐藏窗口
                            int animation = msg.getData().getInt(ANIMATION_KEY);
                            GUIWindow win = (GUIWindow) msg.obj;
                            // Closes the keyboards belonging to this window before it hides with
                            // the requested animation.
                            RYTKeyboardManager.getInstance().closeAllKeyBoard(activity, win);
                            win.hide(animation);
                            break;
                        }
                        case 4: {
                            // 显示窗口
                            int animation = msg.getData().getInt(ANIMATION_KEY);
                            GUIWindow win = (GUIWindow) msg.obj;
                            // The window is attached to the activity's decor view each time it is
                            // shown, then displayed using the render's builder.
                            win.attachTo(activity.getWindow().getDecorView());
                            win.show(animation, render.getEMPBuilder());
                            break;
                        }
                        case 5: {
                            // 更新属性
                            Element e = (Element) msg.obj;
                            String name = msg.getData().getString("name");
                            String value = msg.getData().getString("value");
                            // If the element's view implements GUIPropertyAdjustment, the property
                            // is set without a refresh; otherwise setPropertyByName is still
                            // called, and a true result makes the render refresh the element.
                            View currentView = (View) e.getUserData("user_data_view");
                            if ((currentView != null) && (currentView instanceof GUIPropertyAdjustment)) {
                                AndroidProperty.setPropertyByName(e, name, value);
                            }
                            else if (AndroidProperty.setPropertyByName(e, name, value)) {
                                //UI逻辑更新动态属性
                                mEMPRender.refreshElement(e);
                            }
                            break;
                        }
                        case 6: {
                            // 更新元素样式
                            Element e = (Element) msg.obj;
                            // Reapplies the element's stored Layout to its stored view, both read
                            // from user data.
                            View view = (View) e.getUserData("user_data_view");
                            Layout style = (Layout) e.getUserData("user_data_style");
                            style.applyStyle(e, view);
                            break;
                        }
                        // Code 7 carries a plain Runnable from addGUITask, addGUITaskDelayed or
                        // onBindEventList.
                        case 7: {
                            ((Runnable) msg.obj).run();
                            break;
                        }
                        default: {
                            // Default branch: the object is cast to UiTask and run2 is called.
                            UiTask task = (UiTask) msg.obj;
                            task.run2();
                            break;
                        }
                    }
                } catch (Exception e) {
                    // An exception from one message is printed and swallowed, so a failing draw or
                    // task does not stop the messages queued after it.
                    Utils.printException(e);
                }
            }
        };

    }

    @Override
    public boolean onFinish() {
        // Returns false while any code-1 draw message is still queued, true once none are left.
        if (handler.hasMessages(1)) {
            Utils.printLog("DrawElement-wait", "zzzzzzzzzzzzzzzz----wait DRAW_ELEMENT---zzzzzzzzzz");
            return false;
        }
        return true;
    }

    /**
     * 绘制元素
     */
    private void drawElement(GUIElement guiElement, boolean isAnimation, boolean resetProperty) {
        // Called from the handler for codes 1 and 2. It needs both a view and a Layout; if either
        // is missing it reports an error through the render, logs it and draws nothing.
        View view = (View) guiElement.getView();
        Layout layout = (Layout) guiElement.getStyle();

        Element e = guiElement.getElement();
        if (view == null || layout == null) {
            String errorString = GUIRepository.assembledKey(e) + e + " 的 View 为 " + (view != null) + " 或 Layout 为  " + (layout != null) + "!";
            mEMPRender.errorAlert(errorString);
            Utils.printLog("GUIFactory", errorString);
            return;
        }
        // 热更新--删除旧的View
        View needRemove = (View) guiElement.getRemove();
        // An old view named by getRemove is taken out of this view group before anything else is
        // drawn.
        if ((needRemove != null) && (view instanceof ViewGroup)) {
            ((ViewGroup) view).removeView(needRemove);
        }
        // Only a view with no parent is attached. The root element, and any element whose DOM
        // parent is not an Element, stay unattached, and a failed attach ends the draw.
        if (view.getParent() == null) {
            Node parent = e.getParentNode();
            if (!guiElement.isRootElement() && (parent instanceof Element)) {
                // 加入父节点
                if (!attachToParent((Element) parent, guiElement, view)) {
                    return;
                }
            }
        }
        // A pending user_data_clear marker empties the container view, but only once the element
        // has no child nodes; the marker is then removed, so it acts once.
        View container = (View) e.getUserData("user_data_clear");
        if ((container != null) && (e.getChildNodes().getLength() == 0)) {
            ((ViewGroup) container).removeAllViews();
            e.setUserData("user_data_clear", null, null);
        }
        // For an element with no animation, a code-1 redraw clears any animation left on the view;
        // root draws pass false and keep it.
        if ((guiElement.getAnimation() == null) && isAnimation) {
            // 清空动画
            view.clearAnimation();
        }
        // Style is applied before listeners are bound and before resetProperty and initRealView,
        // so those steps work on the styled view.
        layout.applyStyle(e, view);
        bindEventListeners(e, view);
        if (resetProperty && (view instanceof PropertyCapable)) {
            // 重置属性
            ((PropertyCapable) view).resetProperty();
        }
        if (view instanceof GUIRealView) {
            ((GUIRealView) view).initRealView(activity);
        }
        // Requests a redraw so the new style and state are painted.
        view.invalidate();
    }

    /**
     * 加入父节点
     */
    private boolean attachToParent(Element parentElement, GUIElement guiElement, View view) {
        // Returns true only when the parent view taken from guiElement is a ViewGroup and the view
        // was added to it; false makes drawElement stop.
        boolean attached = false;
        View parentView = (View) guiElement.getParentView();
        if ((parentView != null) && (parentView instanceof ViewGroup)) {
            ViewGroup p_view = (ViewGroup) parentView;
            // 判断是否需要先清空子控件数量
            View clearChildView = (View) parentElement.getUserData("user_data_clear");
            // A user_data_clear marker on the parent element empties the parent view before the
            // first child is added, then is removed, so later siblings are appended instead of
            // wiping each other.
            if (clearChildView != null) {
                p_view.removeAllViews();
                parentElement.setUserData("user_data_clear", null, null);
            }
            p_view.addView(view);
            attached = true;
        }
        return attached;
    }

    /**
     * 绑定事件监听器
     */
    private void bindEventListeners(final Element element, final View view) {
        // onclick
        if ((element.hasAttribute("onclick") || (element.getUserData("onclick") != null)) && (!Boolean.valueOf(element.getAttribute("istap")))) {
            // A click listener is set when onclick exists as an attribute or as user data and
            // istap is not "true"; a missing istap reads as an empty string, which Boolean.valueOf
            // turns into false.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Views with their own click behaviour run it first, even when the click is
                    // then dropped as too fast.
                    if (view instanceof GUISelfOnClick) {
                        ((GUISelfOnClick) view).selfClick(mEMPRender);
                    }
                    // The code is the attribute text, which is empty when onclick exists only as
                    // user data; the event list runs first, then this inline code.
                    final String code = element.getAttribute("onclick");
                    // 防止快速重复点击
                    if ((view instanceof PropertyDelay)) {
                        // PropertyDelay views drop clicks that isFastClick reports as repeats;
                        // otherwise both paths do the same work.
                        if (((PropertyDelay) view).isFastClick()) {
                            return;
                        }
                        else {
                            if ((element.hasAttribute("onclick")) || (element.getUserData("onclick") != null)) {
                                mEMPRender.doEventListLua(element, "onclick");
                            }
                            mEMPRender.doLua(code);
                            return;
                        }
                    }
                    if ((element.hasAttribute("onclick")) || (element.getUserData("onclick") != null)) {
                        mEMPRender.doEventListLua(element, "onclick");
                    }
                    mEMPRender.doLua(code);
                }
            });
            // setOnClickListener makes the view clickable, so the enable attribute is applied
            // after it and can switch clicking back off when it parses false.
            if (element.hasAttribute("enable")) {
                String enable = element.getAttribute("enable");
                boolean result = Utils.parseBoolean(enable);
                view.setClickable(result);
            }
            else {
                view.setClickable(true);
            }
        }
        else if (view instanceof GUISelfOnClick) {
            // Without onclick, a GUISelfOnClick view still gets a listener that runs its own
            // click, unless it is a GUISelfClickHandler whose handleClick returns false.
            boolean addOnclickListener = true;
            if (view instanceof GUISelfClickHandler) {
                addOnclickListener = ((GUISelfClickHandler) view).handleClick();
            }

            if (addOnclickListener) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((GUISelfOnClick) view).selfClick(mEMPRender);
                    }
                });
            }
        }

        // onfocus
        if (element.hasAttribute("onfocus") || (element.getUserData("onfocus") != null) || element.hasAttribute("onblur") || (element.getUserData("onblur") != null)) {
            // Attribute texts are captured once at bind time, while the event-list check runs on
            // every focus change; a changed attribute needs another bind to reach doLua.
            final String focus = element.getAttribute("onfocus");
            final String blur = element.getAttribute("onblur");
            view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean b) {
                    // b true means focus was gained and runs onfocus; false means it was lost and
                    // runs onblur.
                    if (b) {
                        if ((element.hasAttribute("onfocus")) || (element.getUserData("onfocus") != null)) {
                            mEMPRender.doEventListLua(element, "onfocus");
                        }
                        mEMPRender.doLua(focus);
                    }
                    else {
                        if ((element.hasAttribute("onblur")) || (element.getUserData("onblur") != null)) {
                            mEMPRender.doEventListLua(element, "onblur");
                        }
                        mEMPRender.doLua(blur);
                    }
                }
            });
        }

        //inputtext的change事件
        if (element.hasAttribute("onchange") || (element.getUserData("onchange") != null)) {
            final String change = element.getAttribute("onchange");
            // Change events are hooked only on InputText views; on any other view onchange is
            // ignored.
            if (view instanceof InputText) {
                ((InputText) view).setOnChangeListener(new InputText.OnChangeListener() {
                    @Override
                    public void onValueChanged() {
                        if ((element.hasAttribute("onchange")) || (element.getUserData("onchange") != null)) {
                            mEMPRender.doEventListLua(element, "onchange");
                        }
                        mEMPRender.doLua(change);
                    }
                });
            }
        }

        // prerefresh
        if (element.hasAttribute("preurl")) {
            final String preUrl = element.getAttribute("preurl");
            // Header pull-to-refresh waits 1000 ms on the view, then runs preurl only if
            // onHeaderRefreshComplete returns true.
            if (view instanceof TableScrollTable) {
                TableScrollTable table = (TableScrollTable) view;
                table.setOnHeaderRefreshListener(new TableScrollTable.OnRefreshListener() {
                    @Override
                    public void onRefresh(final TableScrollTable view) {
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (view.onHeaderRefreshComplete()) {
                                    mEMPRender.doLua(preUrl);
                                }
                            }
                        }, 1000);
                    }
                });
            }
        }
        // nextrefresh
        if (element.hasAttribute("nexturl")) {
            // Footer refresh works like the header one, with nexturl and onFooterRefreshComplete.
            final String nextUrl = element.getAttribute("nexturl");
            if (view instanceof TableScrollTable) {
                TableScrollTable table = (TableScrollTable) view;
                table.setOnFooterRefreshListener(new TableScrollTable.OnRefreshListener() {

                    @Override
                    public void onRefresh(final TableScrollTable view) {
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (view.onFooterRefreshComplete()) {
                                    mEMPRender.doLua(nextUrl);
                                }
                            }
                        }, 1000);
                    }
                });
            }
        }

        //touchBinderListener
        if (((element.getUserData("touchstart") != null) || (element.getUserData("touchend") != null)
                || (element.getUserData("touchmove") != null) || (element.getUserData("touchcancel") != null))
                && ((TouchHandler) element.getUserData("toucheventlistener") == null)) {
            // A TouchHandler is made when any touch user data exists and none is stored yet;
            // storing it on the element keeps repeated binds from creating a second one.
            TouchHandler touchListener = new TouchHandler(this.mEMPRender, element, view);
            element.setUserData("toucheventlistener", touchListener, null);
            view.setOnTouchListener(touchListener);
        }
    }

    @Override
    public GUIView onCreateGUIView(final Element e) {
        // GUIRepository maps the element to a view class, which must have a public constructor
        // taking a Context; the view is built with the activity.
        try {
            // 创建view
            GUIView guiView = (GUIView) GUIRepository.get(e).getConstructor(Context.class).newInstance(activity);
            // Stored under user_data_view, the key codes 5 and 6, onBindEventList and ViewAlphas
            // read the view from.
            e.setUserData("user_data_view", guiView, null);
            if (guiView != null) {
                // Android views get an id from TextDrawableHelper.nextCounter().
                if (guiView instanceof View) {
                    ((View) guiView).setId(TextDrawableHelper.nextCounter());
                }
                // XmlInitializable views initialise from the element before onBindElement runs.
                if (guiView instanceof XmlInitializable) {
                    ((XmlInitializable) guiView).init(e);
                }
                guiView.onBindElement(e);
            }
            return guiView;
        } catch (Exception e1) {
            // Any failure, such as the class having no public Context constructor, is printed and
            // null is returned.
            Utils.printException(e1);
            return null;
        }
    }

    @Override
    public void onDrawElement(GUIElement guiElement) {
        // Plain draws do not reset properties.
        onDrawElement(guiElement, false);
    }

    @Override
    public void onDrawElement(GUIElement guiElement, boolean resetProperty) {
        // Queued as code 1 with the reset flag in the bundle; the draw itself runs later on the
        // handler thread.
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = guiElement;
        Bundle data = new Bundle();
        data.putBoolean(INIT_PROPERTY_KEY, resetProperty);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    @Override
    public void onDrawRootElement(GUIElement guiElement, int animType, Compose.OnPageListener listener) {
        // Queued as code 2; animType 0 means no animation, and the listener travels in the bundle
        // as a Serializable.
        Message msg = Message.obtain();
        msg.what = 2;
        msg.obj = guiElement;
        Bundle data = new Bundle();
        data.putInt(ANIMATION_KEY, animType);
        data.putSerializable(ON_PAGE_LISTENER_KEY, listener);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    @Override
    public void onUpdateProperty(Element element, String name, String value) {
        Message msg = Message.obtain();
        // Queued as code 5 with name and value in the bundle.
        msg.what = 5;
        msg.obj = element;
        Bundle data = new Bundle();
        data.putString("name", name);
        data.putString("value", value);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    @Override
    public void onUpdateElement(Element element) {
        Message msg = Message.obtain();
        // Queued as code 6; no bundle is needed.
        msg.what = 6;
        msg.obj = element;
        handler.sendMessage(msg);
    }

    @Override
    public void onShowDialog(final GUIFactory.GUIEventListener listener, final String... messages) {
        // The dialog is shown from a UiTask, so it follows already queued UI work.
        postUiTask(new UiTask() {
            @Override
            public void run2() {
                AlertDialogHelper.showDialog(activity, listener, messages);
            }
        });
    }

    @Override
    public void onShowGUIWindow(Element element, int windowId, int animType, boolean isWithShade) {
        // The window is looked up or created at once on the caller's thread; only a non-null
        // window is queued for showing as code 4.
        GUIWindow window = WindowRegistry.getOrCreateWindow(mEMPRender.getEMPDocument(), element, windowId, isWithShade);
        if (window == null) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = 4;
        msg.obj = window;
        Bundle data = new Bundle();
        data.putInt(ANIMATION_KEY, animType);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    @Override
    public void onHideGUIWindow(int windowId, int animType) {
        // The window leaves the registry at once; only the hide is queued, as code 3, and an
        // unknown id does nothing.
        GUIWindow window = WindowRegistry.removeWindow(mEMPRender.getEMPDocument(), windowId);
        if (window == null) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = 3;
        msg.obj = window;
        Bundle data = new Bundle();
        data.putInt(ANIMATION_KEY, animType);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    @Override
    public void onBindEventList(final Element element) {
        // The view is read from user data when the bind is requested, not when the queued Runnable
        // runs.
        final View view = (View) element.getUserData("user_data_view");
        Runnable r = new Runnable() {

            @Override
            public void run() {
                 bindEventListeners(element, view);
            }
        };
        Message msg = Message.obtain();
        msg.what = 7;
        msg.obj = r;
        handler.sendMessage(msg);
    }

    /**
     * 更新任务
     */

    public interface UiTask {
        /**
         * Runs on the handler thread through the default branch of handleMessage.
         */
        void run2();
    }

    @Override
    public void addGUITask(final Runnable r) {
        // Null runnables are ignored rather than queued.
        if (r != null) {
            Message msg = Message.obtain();
            msg.what = 7;
            msg.obj = r;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void addGUITaskDelayed(final Runnable r, long delayMls) {
        if (r != null) {
            Message msg = Message.obtain();
            msg.what = 7;
            msg.obj = r;
            // The delay is in milliseconds; the Runnable still runs through code 7.
            handler.sendMessageDelayed(msg, delayMls);
        }
    }

    public void postUiTask(UiTask task) {
        // Code 0 has no case of its own, so the task reaches the default branch.
        handler.sendMessage(handler.obtainMessage(0, task));
    }

}
