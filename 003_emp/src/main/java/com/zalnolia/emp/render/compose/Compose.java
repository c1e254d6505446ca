/*
 * Lays out and draws a parsed page document. composeDocument loads the DOM into the render's
 * EMPDocument, choosing a loader by protocol and whichever style maps are set, and may notify the
 * editor handler. It then lays out the tree depth-first from the root view element and blocks
 * until the GUI factory reports it has finished. For each element, createLayout reuses the Layout
 * held in the element's user data or builds a new view and Layout through the GUI factory.
 * layoutChildren then fits the parent to its children, places deferred fixed-bottom children,
 * adjusts coordinates and hands the element to the factory to be drawn. onFinished draws the root,
 * or reports a parse failure to the page listener.
 */
package com.zalnolia.emp.render.compose;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.zalnolia.emp.ElementIndexer;
import com.zalnolia.emp.PropertyCapable;
import com.zalnolia.emp.SLTParserTask;
import com.zalnolia.emp.TrackScriptLoadTask;
import com.zalnolia.emp.dom.Analysis;
import com.zalnolia.emp.dom.EMPDocument;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.dom.css.RowLayout;
import com.zalnolia.emp.dom.css.SwitchLayout;
import com.zalnolia.emp.dom.css.TableLayout;
import com.zalnolia.emp.dom.css.TdLayout;
import com.zalnolia.emp.dom.css.TrLayout;
import com.zalnolia.emp.gui.AndroidProperty;
import com.zalnolia.emp.gui.GUIElement;
import com.zalnolia.emp.gui.GUIFactory;
import com.zalnolia.emp.gui.GUIPropertyAdjustment;
import com.zalnolia.emp.gui.GUIRepository;
import com.zalnolia.emp.gui.GUIView;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.InstructTask;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.EMPEditorHandler;
import com.zalnolia.emp.tool.Utils;
import com.zalnolia.emp.track.EMPTrackPage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 排版及布局元素
 */
public class Compose extends InstructTask {

    // 默认的超时时间 30毫秒
    public final long waitTimeout = 30;
    public EMPRender render = null;
    public GUIFactory guiFactory = null;
    public EMPDocument document = null;
    private Element rootElement = null;
    // 绘制模式
    private int drawMode = 0;
    /**
     * Passed as the isVTable flag to drawElementWithFlag for every element that layoutChildren
     * finishes.
     */
    public boolean drawFlag = false;
    /**
     * Handed to the GUI factory with the root element, or told code -1 directly when no root view
     * was produced.
     */
    private OnPageListener pageListener;
    /**
     * Set only in perf-test or track mode; onFinished registers tracking only when this is
     * non-null.
     */
    private String pageId = null;
    private String editorKey = null;
    /**
     * Supplies the page id and, under the new editor protocol, the parsed result sent to the
     * editor.
     */
    private SLTParserTask pageInfo = null;
    /**
     * On the old protocol this map alone selects loadDocumentWithMap; the new protocol needs both
     * maps set, otherwise plain loadDocument is used.
     */
    private Map styleMap = null;
    private Map newStyleMap = null;
    /**
     * Lets a caller suppress the editor notification for this compose even when running inside the
     * editor.
     */
    private boolean sendEditorMessage = true;

    /**
     * The factory and document are cached from the render once, so the setters below must be
     * called before execute for this page.
     */
    public Compose(EMPRender render) {
        super(null);
        this.render = render;
        this.guiFactory = this.render.getGUIFactory();
        this.document = this.render.getEMPDocument();
    }

    public void setDrawFlag(boolean flag) {
        this.drawFlag = flag;
    }

    public void setDrawMode(int drawMode) {
        this.drawMode = drawMode;
    }

    public void setPageListener(OnPageListener l) {
        this.pageListener = l;
    }

    /**
     * 解析报文并布局绘制
     */
    public Object composeDocument(Document document) {
        // Stays null when the document is null, so callers get null rather than an empty list.
        List scriptList = null;

        if (document != null) {

            long start = System.currentTimeMillis();

            // The page id comes from pageInfo when set, otherwise from the DOM's
            // "user_data_page_id" user data.
            if (EMPConfig.newInstance().isPerfTestOn() || EMPConfig.newInstance().isTrack()) {
                if (pageInfo != null) {
                    this.pageId = pageInfo.getPageId();
                } else {
                    pageId = (String) document.getUserData("user_data_page_id");
                }
            }

            Analysis analysis = null;
            // A new page starts with empty id and class caches, so its ids find its own elements.
            this.document.refreshElement(null, false);
            boolean isEditor = EMPConfig.newInstance().isEmpEditor(); // 是否是Editor
            EMPEditorHandler editorHandler = EMPConfig.newInstance().getEditorHandler();
            // With no editor handler the old protocol is assumed.
            boolean isUseNewProtocol = (editorHandler != null) ? editorHandler.mUseNewProtocol : false;

            // Example: new protocol with only styleMap set (newStyleMap null) fails both map
            // branches and falls through to loadDocument.
            if (!isUseNewProtocol && styleMap != null) {
                analysis = this.document.loadDocumentWithMap(document, styleMap);
            } else if (isUseNewProtocol && newStyleMap != null && styleMap != null) {
                analysis = this.document.loadDocumentWithMaps(document, newStyleMap, styleMap);
            } else {
                analysis = this.document.loadDocument(document);
            }

            //在Compose Thread 发出报文解析完成消息
            if (isEditor && sendEditorMessage) {
                // Old protocol sends only the external script list; new protocol sends parsed
                // result, CSS and scripts, and only when pageInfo is present.
                if (!isUseNewProtocol) {
                    editorHandler.sendMessage(editorKey,
                            analysis.getOutLinkScriptList());
                } else if (pageInfo != null) {
                    editorHandler.sendMessage(editorKey,
                            pageInfo.getParsedResult(),
                            analysis.getOutLinkCSSList(), null,
                            analysis.getOutLinkScriptList(), null);
                }
            }

            // Reset before reassigning so onFinished sees this page's root; a null root skips
            // layout and makes onFinished report failure.
            rootElement = null;
            rootElement = analysis.mElementView;
            if (rootElement != null) {
                // Empty rects are the starting parent space and output child space for the root.
                Rect rect_layout = new Rect();
                Rect rect_drawing = new Rect();
                this.layoutElement(rootElement, rect_layout, rect_drawing);
            }

            Utils.printLog("Compose", "~~~布局时长 " + (System.currentTimeMillis() - start) + "毫秒！");

            // 等待绘制完成
            long endl = System.currentTimeMillis();
            // Blocks this compose thread until the GUI factory reports that drawing is done.
            waitForFinish();
            Utils.printLog("Compose", "~~~等待时长 " + (System.currentTimeMillis() - endl) + "毫秒！");

            // Read before analysis.clear() so the returned list is taken from the populated
            // analysis.
            scriptList = analysis.mScriptList;

            analysis.clear();
        }
        return scriptList;
    }

    /*
     * (non-Javadoc)
     * @see com.zalnolia.emp.render.InstructTask#onFinished()
     */
    @Override
    public void onFinished() {
        if (EMPConfig.newInstance().isTrack()) {
            if (pageId != null) {
                // Completion time is registered in whole seconds (milliseconds divided by 1000),
                // then script-load tracking runs on this thread.
                long endTime = new Date().getTime() / 1000;
                EMPTrackPage.getInstance().registerLoadCompletedTime(endTime);
                new TrackScriptLoadTask(render, pageId).run();
            }
        }
        if (rootElement != null) {
            // Draws with the mode from setDrawMode; the listener is notified by the factory rather
            // than here.
            guiFactory.onDrawRootElement(new GUIElement(rootElement), drawMode, pageListener);
        } else if (pageListener != null) {
            pageListener.onPageFinished(-1, "报文无法正常解析!");
        }
    }

    /**
     * waiting for Compose & Draw
     */
    public void waitForFinish() {
        // Polls the factory; each pass waits up to waitTimeout ms on this object, so a notify on
        // it wakes the loop early. Interrupts are swallowed, so this returns only once onFinish()
        // is true.
        while (!guiFactory.onFinish()) {
            synchronized (this) {
                try {
                    wait(waitTimeout);
                } catch (InterruptedException e) {
                    // ignore this exception
                }
            }
        }
    }

    /**
     * layout the element and it's children
     */
    public final void layoutElement(Element element, Rect parentRect,
            Rect childRect) {
        // A null Layout means the view could not be created; the element and its whole subtree are
        // skipped.
        Layout style = createLayout(element);
        if (style == null) {
            return;
        }

        layoutChildren(element, style, parentRect, childRect);
    }

    /**
     * 布局元素；固定在底部且未设置position的元素放入fixElement，稍后再布局
     *
     * @param element
     * @param parentRect
     * @param childRect
     */
    public final void layoutElementWithFixBottom(Element element, Rect parentRect, Rect childRect, ArrayList fixElement) {
        Layout style = createLayout(element);

        if (style == null) {
            return;
        }

        // Fixed-bottom elements without an explicit position are queued rather than laid out, so
        // they can be placed after the parent's space is final. The contains check prevents
        // queueing twice; with a null list the element is laid out at once.
        if (style.fixBottom()
                && style.containsStyle("position") == false) {
            if (fixElement != null && fixElement.contains(element) == false) {
                fixElement.add(element);
                return;
            }
        }

        layoutChildren(element, style, parentRect, childRect);
    }

    /**
     * @param element
     * @param parentRect
     * @param childRect
     */
    protected final void layoutChildren(Element element, Layout style,
            Rect parentRect, Rect childRect) {

        // Children are laid out inside this default space, which later adjustSpace calls resize to
        // fit them.
        Rect defaultRect = style.getDefaultSpace(parentRect, childRect);

        boolean childElementFlag = false;
        // the child element count
        NodeList childNodeList = element.getChildNodes();
        int nodeLength = childNodeList.getLength();
        // child element
        Element childElement;
        // childSpace-> child layout the real space
        Rect childSpace = new Rect();
        // realSpace-> all child space the real space
        Rect childRealSpace = new Rect();
        // Shared output rect for all deferred fixed-bottom children; their extents are not merged
        // into childRealSpace.
        Rect fixSpace = new Rect();

        ArrayList fixElement = new ArrayList();
        // Only element nodes are laid out; text and comment nodes are ignored. childSpace is
        // reused as each child's output, so it must be merged right after each call.
        for (int i = 0; i < nodeLength; i++) {
            // 获取childElement
            Node childNode = childNodeList.item(i);
            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                childElement = (Element) childNode;
                childElementFlag = true;
                // 获取childElement 对应的空间
                layoutElementWithFixBottom(childElement, defaultRect, childSpace, fixElement);
                // 合并所有子元素的占地范围
                childRealSpace.union(childSpace);
                /*
                 * 布局子元素时 计算一个childRealSpace 用以适配实际的占地范围
                 * 在布局完毕所有子元素后，调用adjustSpace适配父元素的实际占地范围
                 */
            }
        }

        // A parent with element children fits to their union. A childless ViewGroup is still
        // adjusted with an empty rect unless its layout is a RowLayout with a fixed default
        // height. Example: an empty container whose RowLayout has fixDefaultHeight() true keeps
        // its default space.
        if (childElementFlag) {
            // 适配父元素的实际占地范围
            style.adjustSpace(defaultRect, childRealSpace);
        } else {
            //如果此View为ViewGroup并且非固定默认高度的RowLayout
            View thisView = (View) element.getUserData("user_data_view");
            if (thisView instanceof ViewGroup && (!(style instanceof RowLayout)
                    || (style instanceof RowLayout && !((RowLayout) style).fixDefaultHeight()))) {
                //调用实际的layout计算reDefaultRect
                style.adjustSpace(defaultRect, new Rect());
            }
        }

        // Deferred children go through layoutElement, so they are not deferred again. They are
        // placed against defaultRect after the parent has been fitted.
        for (Iterator iterator = fixElement.iterator(); iterator.hasNext(); ) {
            Element ele = (Element) iterator.next();
            layoutElement(ele, defaultRect, fixSpace);
        }
        fixElement.clear();

        /*
         * 调用adjustCoordinate方法 调整准确的定位，即相对或者绝对定位的准确坐标
         */
        style.adjustCoordinate(defaultRect, parentRect, childRect);

        style.reAdjustStyleAndProperty(element);

        drawElementWithFlag(style, element, drawFlag);
    }

    /**
     * 绘制元素
     */
    public void drawElement(Layout style, Element element) {
        // Always draws with the flag off, unlike layoutChildren, which passes drawFlag.
        drawElementWithFlag(style, element, false);
    }

    public void drawElementWithFlag(Layout style, Element element, boolean isVTable) {
        GUIElement guiElement = new GUIElement(element);
        guiFactory.onDrawElement(guiElement, isVTable);
    }

    /**
     * 创建Layout
     */
    private Layout createLayout(Element element) {
        // An existing view means the element was built before (for example on a re-layout), so its
        // stored Layout is reused instead of building a new one.
        View view = (View) element.getUserData("user_data_view");
        Layout style = (Layout) element.getUserData("user_data_style");

        if (view == null) {

            // New-view path: create the GUIView, build and bind its Layout, apply attributes, then
            // init. A missing view raises a render error alert and yields null.
            GUIView guiView = guiFactory.onCreateGUIView(element);
            if (guiView == null) {
                // 触发错误机制
                render.errorAlert(GUIRepository.assembledKey(element)
                        + " 对应的GUIView不存在或创建错误!");
                return null;
            }

            style = guiView.onBuildLayout();
            if (style != null) {
                style.setElement(element);
            }

            // Attributes are applied before the null-style check, so this may run with a null
            // style.
            applyAttributes(element, guiView, style);

            if (style == null) {
                // 触发错误机制
                render.errorAlert("取不到 " + GUIRepository.assembledKey(element)
                        + " 对应GUIView的Layout布局没创建或创建错误!");
                return null;
            }
            style.init(render, element);
        } else {
            // Only a reused SwitchLayout is rebound to the current element; other reused layouts
            // keep their element.
            if (style instanceof SwitchLayout) {
                style.setElement(element);
            }

            style.onInheritStyle();
            // For a reused view, any stored animation data on the element is cleared.
            if (element.getUserData("user_data_view") instanceof View) {
                element.setUserData("user_data_animation", null, null);
            }
        }

        // Table rows and cells are created and linked to the table now, before layoutChildren lays
        // out their space.
        if (style instanceof TableLayout) {
            layoutTable(element, (TableLayout) style);
        }

        return style;
    }

    private void layoutTable(Element element, TableLayout tableLayout) {
        Element childElement;
        // the child element count
        NodeList childNodeList = element.getChildNodes();
        int nodeLength = childNodeList.getLength();
        // Runs when there is more than one child node or the single-element check passes; a table
        // with no child nodes links nothing. Every element child gets a view and Layout created,
        // but only TrLayout rows are linked to the table and scanned for cells.
        if (nodeLength > 1 || ElementIndexer.isSingleElementList(childNodeList)) {
            for (int i = 0; i < nodeLength; i++) {
                // 获取childElement
                Node childNode = childNodeList.item(i);
                if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                    // 取得对应的Layout
                    childElement = (Element) childNode;
                    Layout style = createLayout(childElement);
                    if (style != null && style instanceof TrLayout) {
                        ((TrLayout) style).setTableLayout(tableLayout);
                        layoutTableRow(childElement, (TrLayout) style);
                    }
                }
            }
        }
    }

    private void layoutTableRow(Element element, TrLayout trLayout) {
        Element childElement;
        // the child element count
        NodeList childNodeList = element.getChildNodes();
        int nodeLength = childNodeList.getLength();
        // Counts only TdLayout children, so other elements take no column. Example: td, span, td
        // gives column indexes 0 and 1.
        int colIndex = 0;
        if (nodeLength > 1 || ElementIndexer.isSingleElementList(childNodeList)) {
            for (int i = 0; i < nodeLength; i++) {
                // 获取childElement
                Node childNode = childNodeList.item(i);
                if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                    // 取得对应的Layout
                    childElement = (Element) childNode;
                    Layout style = createLayout(childElement);
                    if (style != null && style instanceof TdLayout) {
                        ((TdLayout) style).setTrLayout(trLayout);
                        ((TdLayout) style).setColIndex(colIndex);
                        colIndex++;
                    }
                }
            }
        }
    }

    /**
     * 属性赋值
     */
    public void applyAttributes(Element element, GUIView guiView, Layout style) {
        // Each attribute is handled in map order. Property-adjusting views get
        // luaPropertyAdjustment; views that are Android Views get initProperty (when
        // PropertyCapable) and then the generic AndroidProperty setter.
        NamedNodeMap map = element.getAttributes();
        int mapSize = map.getLength();
        for (int j = 0; j < mapSize; j++) {
            Node item = map.item(j);
            String attrName = item.getNodeName();
            String attrValue = item.getNodeValue();

            if (guiView instanceof GUIPropertyAdjustment) {
                GUIPropertyAdjustment adjustment = (GUIPropertyAdjustment) guiView;
                adjustment
                        .luaPropertyAdjustment(attrName,
                                attrValue);
            }

            if (guiView instanceof View) {
                if (guiView instanceof PropertyCapable) {
                    ((PropertyCapable) guiView).initProperty(attrName,
                            attrValue);
                }

                AndroidProperty.setPropertyByName(element, (View) guiView,
                        style, attrName, attrValue);
            }
        }
    }

    public void setEditorKey(String editorKey) {
        this.editorKey = editorKey;
    }

    public void setPageInfo(SLTParserTask pageInfo) {
        this.pageInfo = pageInfo;
    }

    public void setStyleMap(Map styleMap) {
        this.styleMap = styleMap;
    }

    public void setNewStyleMap(Map styleMap) {
        this.newStyleMap = styleMap;
    }

    public void setSendEditorMessage(boolean flag) {
        this.sendEditorMessage = flag;
    }

    /**
     * Serializable so it can travel with the page. onFinished reports code -1 with a message when
     * the document could not be parsed.
     */
    public interface OnPageListener extends Serializable {
        void onPageFinished(int code, String msg);
    }

    /* (non-Javadoc)
     * @see com.zalnolia.emp.render.InstructTask#execute(java.lang.Object)
     */
    @Override
    public Object execute(Object obj) {
        // A null argument yields null; any non-Document object fails the cast.
        return composeDocument((Document) obj);
    }
}
