/*
 * Applies a named property from script or markup to an element's Android view and layout, taking
 * both from the element's user data. Four names are handled here. hide switches the CSS display
 * style, enable recomputes enabled state down the subtree, background-image loads an image through
 * a callback, and zindex raises the view. Any other name goes to the view when it implements
 * Property.
 */
package com.zalnolia.emp.gui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.zalnolia.emp.data.AndroidResources;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.gui.atom.atomrela.SetBg;
import com.zalnolia.emp.render.compose.RepositoryAdjustTask;
import com.zalnolia.emp.tool.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AndroidProperty {

    public static boolean setPropertyByName(Element elem, String p, String v) {
        Object view = elem.getUserData("user_data_view");
        Object style = elem.getUserData("user_data_style");
        return setPropertyByName(elem, (View) view, (Layout) style, p, v);
    }
    
    /**
     * Only the Property delegation can return true; every name handled here, and any name the view
     * cannot take, returns false. Boolean.parseBoolean accepts only "true" in any case, so v
     * "TRUE" gives display none, while "yes" or null gives block.
     */
    public static boolean setPropertyByName(Element elem, final View view, final Layout layout, String p, String v) {
        if (p.equals("hide")) {
            final int vis = Boolean.parseBoolean(v) ? View.GONE : View.VISIBLE;
            final String display = Boolean.parseBoolean(v) ? "none" : "block";
            // On a thread whose id is not 1 the display style is set at once; on thread id 1 the
            // same change is wrapped in a RepositoryAdjustTask and handed to
            // layout.adjustRepository.
            if (Thread.currentThread().getId() != 1) {
                layout.setStyleByName("display", display, true);
            } else {
                layout.adjustRepository(new RepositoryAdjustTask() {

                    @Override
                    public void adjust() {
                        layout.setStyleByName("display", display, true);
                    }
                });
            }
        } else if (p.equals("enable")) {
            // The value v is not read here; the enabled state comes from the element's own enable
            // attribute and its parent's view.
            setEnabled(elem, view);
        } else if (p.equals("background-image")) {
            AndroidResources.getInstance().getStyleImage(v, new SetBg() {

                @Override
                public void setBgDrawable(boolean isNine, Bitmap bitmap) {
                    // Whatever isNine reports, the loaded bitmap becomes a plain BitmapDrawable
                    // background.
                    view.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }
            });
        } else if (p.equals("zindex")) {
            view.bringToFront();
        } else if (view instanceof Property) {
            return ((Property) view).setPropertyByName(p, v);
        }
        return false;
    }

    public static String getPropertyValue(Element elem, String p) {
        return null;
    }

    /**
     * Seeds the walk with the parent view's enabled state, or true when the parent has no view, so
     * an element under a disabled parent stays disabled whatever its own attribute says.
     */
    public static void setEnabled(Element element, View view) {
        if (view == null || element == null) {
            return;
        }
        boolean enabled = true;
        Element parent = (Element) element.getParentNode();
        if (parent != null) {
            View pView = (View) parent.getUserData("user_data_view");
            if (pView != null) {
                enabled = pView.isEnabled();
            }
        }
        setChildrenEnabled(element, view, enabled);
    }

    /**
     * The enabled state is the AND of the inherited flag and the element's own enable attribute,
     * and it is passed down recursively. For example, a disabled parent with a child whose enable
     * is "true" still gives false. An enabled parent with a child whose enable is "false" disables
     * that child and all its descendants. A null view ends the recursion for that element, so its
     * child elements are not visited.
     */
    private static void setChildrenEnabled(Element element, View view, boolean enabled) {
        if (view == null || element == null) {
            return;
        }
        if (element.hasAttribute("enable")) {
            String enable = element.getAttribute("enable");
            enabled = enabled && Utils.parseBoolean(enable);
        }
        view.setEnabled(enabled);
        // Clickability is touched only on elements wired for clicks, by attribute or by onclick
        // user data, so other views keep their own clickable setting.
        if (element.hasAttribute("onclick") || element.getUserData("onclick") != null) {
            view.setClickable(enabled);
        }
        NodeList childNodes = element.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            // Text and other non-element nodes are skipped; each child's view is read from that
            // child's own user data.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                View childView = (View) node.getUserData("user_data_view");
                setChildrenEnabled((Element) node, childView, enabled);
            }
        }
    }
}
