package com.zalnolia.emp.lua;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.zalnolia.emp.ElementIndexer;
import com.zalnolia.emp.ElementPosition;
import com.zalnolia.emp.LoadingView;
import com.zalnolia.emp.SkewAnimation;
import com.zalnolia.emp.TableCompose;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.dom.css.Style;
import com.zalnolia.emp.dom.css.TableLayout;
import com.zalnolia.emp.gui.Brother;
import com.zalnolia.emp.gui.GUIFactory;
import com.zalnolia.emp.gui.GUIPropertyAdjustment;
import com.zalnolia.emp.gui.GUIView;
import com.zalnolia.emp.gui.InterceptGesture;
import com.zalnolia.emp.gui.Property;
import com.zalnolia.emp.gui.animation.animationrela.GUIAnimation;
import com.zalnolia.emp.gui.atom.DivMap;
import com.zalnolia.emp.gui.atom.DivWebView;
import com.zalnolia.emp.gui.atom.InputSubmit;
import com.zalnolia.emp.gui.atom.Tr;
import com.zalnolia.emp.gui.atom.atomrela.GUIGesture;
import com.zalnolia.emp.lua.java.CLEntity;
import com.zalnolia.emp.lua.port.Metatable;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The LuaMetatable class creates an instance of a Lua table that binds to a DOM
 * element, providing access to the underlying element's setters and getters.
 */
public class LuaMetatable implements Metatable {

    private EMPRender render = null;

    private GUIFactory guiFactory = null;

    /**
     * The DOM element that the table instance is bound to.
     */
    private Element element = null;

    /**
     * The GUI view created for the element that this table is bound to.
     */
    private View view = null;

    /**
     * The styles object for the element that this table is bound to.
     */
    private Layout layout = null;

    /**
     * The GUIGesture object for the element that this table is bound to.
     */
    private GUIGesture gestureHandler = null;

    /**
     * The transformation matrix of the bound element, created on demand by
     * getMatrix.
     */
    private CLEntity matrix = null;

    /**
     * The listener maps are static and keyed by Element. Every table bound to the same element
     * shares one inner map from param to event id. Entries stay until they are removed or
     * cleanMetatables is called.
     */
    private static HashMap clickListeners = new HashMap();

    private static HashMap changeListeners = new HashMap();

    private static HashMap focusListeners = new HashMap();

    private static HashMap blurListeners = new HashMap();

    private static HashMap touchStartListeners = new HashMap();

    private static HashMap touchEndListeners = new HashMap();

    private static HashMap touchMoveListeners = new HashMap();

    private static HashMap touchCancelListeners = new HashMap();

    private boolean loading = false;

    /**
     * Wait interval in milliseconds while the loading view is being shown.
     */
    public final long THREAD_SLEEP_TIME = 30;

    /*
     * Static methods
     */

    /**
     * This is a convenience method to create an instance bound to a particular
     * DOM element.
     * 
     * @param render
     *            The EMPRender object is used to get the GUI object factory.
     * @param element
     *            The DOM element that this table will be bound to.
     * 
     * @return A newly created LuaMetatable object bound to element.
     */
    public static LuaMetatable getInstance(EMPRender render, Element element) {
        return new LuaMetatable(render, element);
    }

    /*
     * Constructor
     */

    /**
     * Creates a table bound to the given DOM element.
     * 
     * @param render
     *            The EMPRender object is used to get the GUI object factory.
     * @param element
     *            The DOM element that this table will be bound to.
     */
    public LuaMetatable(EMPRender render, Element element) {
        this.render = render;
        this.guiFactory = render.getGUIFactory();
        setElement(element);
    }

    /*
     * Getters and setters
     */

    /**
     * This method is used to get a reference to the EMPRender object.
     * 
     * @return A reference to this object's EMPRender object.
     */
    public EMPRender getEMPRender() {
        return render;
    }

    /**
     * This method is used to bind a table instance to a new DOM element. This
     * method automatically updates all cached attributes that are used for
     * accessing styles and properties on the bound element. The set methods
     * defined below use these to directly update the underlying view.
     * 
     * @param element
     *            The new DOM element that this table will be bound to.
     */
    public void setElement(Element element) {
        this.element = element;
        // The cached view and layout come from the element's user data at binding time. Views
        // created for the element later are not seen until setElement is called again.
        view = (View) element.getUserData("user_data_view");
        layout = (Layout) element.getUserData("user_data_style");
    }

    /**
     * This method is used to get a reference to a GUIAnimation object
     * associated with the bound element. If the GUIAnimation object does not
     * exist then it is initialized, added to the user data of the element, and
     * returned to the caller. If a GUIAnimation has already been created then
     * that object is returned instead.
     * 
     * @return A reference to the GUIAnimation object for this table's element.
     */
    public GUIAnimation getGUIAnimation() {
        // Created lazily and stored on the element, so every table bound to this element shares
        // one animation object.
        GUIAnimation animation = (GUIAnimation) element.getUserData("user_data_animation");
        if (animation == null) {
            animation = new GUIAnimation(this);
            element.setUserData("user_data_animation", animation, null);
        }

        return animation;
    }

    /**
     * This method is used to get a reference to the element that this table is
     * bound to.
     * 
     * @return A reference to this table's DOM element.
     */
    public Element getElement() {
        return element;
    }

    /**
     * This method is used to get a reference to the element's GUI view.
     * 
     * @return A reference to this table's DOM element's GUI view.
     */
    public View getView() {
        return view;
    }

    /**
     * This method is used to get a reference to the element's styles object.
     * 
     * @return A reference to this table's DOM element's styles object.
     */
    public Layout getLayout() {
        return layout;
    }

    /**
     * This method is used to get a specific CSS style for the bound element.
     * 
     * @param name
     *            The name of the CSS style to get.
     * 
     * @return The value of the CSS style for the given name. This method will
     *         return an empty string if no CSS style with the given name can
     *         be found for the bound element.
     */
    public String getStyleByName(String name) {
        String value = null;

        if (layout != null) {
            if (!Utils.isEmpty(name)) {
                value = layout.getStyleByName(name);
            }
        }

        // Returns an empty string, never null, when there is no layout, the name is empty, or the
        // style is not set.
        return value == null ? "" : value;
    }

    /**
     * This method is used to set a specific CSS style for the bound element.
     * 
     * @param name
     *            The name of the CSS style to set for the bound element.
     * @param value
     *            The new value of the CSS style to set for the bound element.
     */
    public void setStyleByName(final String name, final String value) {
        // If the styles or view is null, return
        if ((layout == null) || (view == null)) {
            return;
        }

        if (Utils.isEmpty(name) || Utils.isEmpty(value)) {
            return;
        }

        try {

            // Position styles skip layout.setStyleByName and the effect checks below. The style is
            // stored right away, but the UI refresh runs later as a GUI task, which captures name,
            // value and the current layout.
            if (name.equals("left") || name.equals("right") || name.equals("top") || name.equals("bottom")) {
                final Layout targetLayout = getLayout();
                targetLayout.setStyle(name, value, "true");
                post(new Runnable() {
                    @Override
                    public void run() {
                        targetLayout.setStyleRefreshUI(name, value);
                    }
                });
                return;
            }

            // A null Style means nothing that needs a UI update was changed, so no refresh is
            // done.
            final Style style = layout.setStyleByName(name, value, true);
            if (style == null) {
                return;
            }

            // Changing display on a table row rebuilds the layout of the whole parent table. This
            // assumes the row's parent node is an Element.
            if ((view instanceof Tr) && ("display".equals(name))) {
                Node parentNode = element.getParentNode();

                Layout tableLayout = (Layout) ((Element) parentNode).getUserData("user_data_style");
                if (tableLayout != null) {
                    if (tableLayout instanceof TableLayout) {
                        TableCompose tableCompose = new TableCompose(render);
                        tableCompose.createLayout((Element) parentNode);
                        tableCompose.run();

                    }
                }

            } else if (style.isEffect(2) || style.isEffect(8)) {

                if (view instanceof Brother) {
                    List<Element> elements = ((Brother) view).getBrother();
                    for (Element brother : elements) {
                        render.refreshElement(brother);
                    }

                } else {
                    render.refreshElement(element);
                }

            } else if (!style.isEffect(1) && style.isEffect(16)) {
                layout.reAdjustStyleAndProperty(element);
                if (view instanceof Brother) {
                    List<Element> elements = ((Brother) view).getBrother();
                    for (Element brother : elements) {
                        guiFactory.onUpdateElement(brother);
                    }
                } else {
                    guiFactory.onUpdateElement(element);
                }
            }

        } catch (Exception e) {
            Utils.printException(e);
        }

    }

    /**
     * This method is used to get a specific property for the bound element.
     * 
     * @param name
     *            The name of the property to get for the bound element. This
     *            parameter is not case sensitive.
     * 
     * @return The value of the property for the given name, or an empty string
     *         if there is none.
     */
    public String getPropertyByName(String name) {
        if ((view == null) || Utils.isEmpty(name)) {
            return "";
        }

        String value = null;
        // Property names are lowercased, so lookups ignore case. The enable, tagname and hide
        // properties are worked out here, not read from the view.
        name = name.toLowerCase(Locale.getDefault());
        if (name.equals("enable")) {
            value = element.getAttribute(name);
            if (Utils.isEmpty(value)) {
                value = "true";
            } else {
                // Any value other than a case-insensitive "true" reads as "false"; an absent
                // attribute reads as "true".
                value = String.valueOf(Boolean.parseBoolean(value));
            }
            return value;
        }

        if (name.equals("tagname")) {
            return element.getNodeName();
        } else if (name.equals("hide")) {
            String display = getStyleByName("display");
            // Hide is "false" only when display is exactly "block", so any other display value, or
            // none at all, reports hidden.
            if (display.equals("block")) {
                return "false";
            } else {
                return "true";
            }
        }

        if (view instanceof Property) {
            value = ((Property) view).getPropertyValue(name);
        }

        if (Utils.isEmpty(value)) {
            value = element.getAttribute(name);
        }

        return Utils.isEmpty(value) ? "" : value;
    }

    /**
     * This method is used to set a specific GUI view property for the bound
     * element.
     * 
     * @param name
     *            The name of the GUI view property to set for the bound
     *            element.
     * @param value
     *            The new value of the GUI view property to set for the bound
     *            element.
     */
    public void setPropertyByName(String name, String value) {

        if (layout == null || view == null) {
            return;
        }
        if (Utils.isEmpty(name) || value == null) {
            return;
        }
        // The attribute is always written first. name and tagname stop there and are never pushed
        // to the view.
        element.setAttribute(name, value);

        // The name and tagname properties are only stored as attributes
        if (!name.equals("name") && !name.equals("tagname")) {
            if (view instanceof GUIPropertyAdjustment && ((GUIPropertyAdjustment) view).luaPropertyAdjustment(name, value)) {
                render.refreshElement(element);
            }

            if (name.equals("hide")) {
                // hide maps onto the display style: "true" gives none, anything else gives block.
                setStyleByName("display", Boolean.parseBoolean(value) ? "none" : "block");
            } else {
                this.guiFactory.onUpdateProperty(element, name, value);
            }
        }
    }

    /**
     * This method is used to get a specific attribute from an element.
     * 
     * @param name
     *            The name of the attribute to get for the bound element.
     * 
     * @return The value of the attribute specified by name for this table's
     *         element.
     */
    public String getAttribute(String name) {
        String value = null;

        if (!Utils.isEmpty(name)) {
            value = element.getAttribute(name);
        }

        log("getAttribute " + name + " " + value);
        // An empty attribute is returned as null, not as an empty string.
        return Utils.isEmpty(value) ? null : value;
    }

    /**
     * This method is used to set a specific attribute from an element.
     * 
     * @param name
     *            The name of the attribute to set for the bound element.
     * @param value
     *            The new value of the attribute specified by name for this
     *            table's element.
     */
    public void setAttribute(String name, String value) {
        log("setAttribute " + name + " " + value);

        if (Utils.isEmpty(name) || Utils.isEmpty(value)) {
            return;
        }

        element.setAttribute(name, value);
    }

    /**
     * Set custom attribute
     * 
     * @param name
     * @param value
     */
    public void setCustomAttribute(String name, String value) {
        log("setCustomAttribute " + name + " " + value);
        element.setAttribute(name, value);
    }

    /**
     * Get custom attribute
     * 
     * @param name
     * @return the attribute value, or null if it is empty
     */
    public String getCustomAttribute(String name) {
        String attr = element.getAttribute(name);
        return Utils.isEmpty(attr) ? null : attr;
    }

    /*
     * DOM functions
     */

    /**
     * The appendChild method takes the given LuaMetatable object as a parameter
     * and attempts to append its element as a child to the table's element.
     * 
     * @param table
     *            The table object whose element will be used to get the new
     *            child element.
     * 
     * @return If the operation succeeds this method will return a value of 1
     *         for "true" to Lua. If the operation fails then this method will
     *         return a value of 0 for "false" to Lua.
     */
    public int appendChild(LuaMetatable table) {
        try {
            if (table == null) {
                return 0;
            }

            // Add the new child to the DOM
            Node child = element.appendChild(table.element);
            if (child == null) {
                return 0;
            }

            // If the parent is in the document then refresh
            if (render.getEMPDocument().isInCurrentElement(element)) {
                // Get the index of the parent element
                ElementPosition elementPosition = (ElementPosition) element.getUserData("user_data_element_index");
                // The child has already been appended, so its previous element sibling is the last
                // existing child. The new index is one past that sibling's index, or 1 if the
                // parent had no element children; for example, after a sibling with index 3 the
                // new child gets 4.
                Node siblingNode = ElementIndexer.previousElementSibling(table.element);

                int nextIndex = 1;
                if (siblingNode != null) {
                    ElementPosition siblingElementPosition = (ElementPosition) siblingNode
                            .getUserData("user_data_element_index");
                    // Assumes every earlier element sibling already carries an index; a sibling
                    // without one throws here, the catch returns 0, and the DOM change above is
                    // kept.
                    nextIndex = siblingElementPosition.getIndex() + 1;
                }

                // Initialize the index of the element
                ElementPosition elementIndex = new ElementPosition(elementPosition, nextIndex);

                table.element.setUserData("user_data_element_index", elementIndex, null);
                ElementIndexer.indexElements(render, table.element, elementIndex);

                // Refresh the element
                layout.setEffect(8);
                render.refreshElement(element);
                render.getEMPDocument().getElementQuery().setDirty(true);
            }

            return 1;
        } catch (Exception e) {
            Utils.printException(e);
        }

        return 0;
    }

    /**
     * The insertBefore method takes two LuaMetatable objects as parameters, the
     * first describes the element that will be added to the view and the second
     * describes the element that will appear immediately after the added
     * element. If the second parameter is null then this method behaves like
     * appendChild, otherwise it inserts the element with an index matching the
     * nextElement.
     * 
     * @param newElement
     *            The table object describing the new element that will be added
     *            to the view.
     * @param nextElement
     *            The table object describing the element that will appear after
     *            the new element in the view.
     * 
     * @return If the operation succeeds this method will return a value of 1
     *         for "true" to Lua. If the operation fails then this method will
     *         return a value of 0 for "false" to Lua.
     */
    public int insertBefore(LuaMetatable newElement, LuaMetatable nextElement) {
        try {
            if (newElement == null) {
                return 0;
            }

            if (nextElement == null) {
                // Without a following element the new element is appended
                return this.appendChild(newElement);
            }

            // Add the new child to the DOM
            Node child = this.element.insertBefore(newElement.element, nextElement.element);
            if (child == null) {
                return 0;
            }

            // If the parent is in the document then refresh
            if (render.getEMPDocument().isInCurrentElement(this.element)) {
                ElementPosition elementPosition = (ElementPosition) this.element.getUserData("user_data_element_index");
                ElementPosition nextPosition = (ElementPosition) nextElement.element
                        .getUserData("user_data_element_index");

                // Initialize the index of the element
                ElementPosition elementIndex = new ElementPosition(elementPosition, nextPosition.getIndex());

                newElement.element.setUserData("user_data_element_index", elementIndex, null);

                // Go through next element and adjust the element indices
                Node temp = nextElement.element;
                while (temp != null) {
                    // Text and other non-element siblings carry no index and are skipped.
                    if (temp.getNodeType() == Node.ELEMENT_NODE) {
                        ElementPosition position = (ElementPosition) temp.getUserData("user_data_element_index");

                        // Adjust the index
                        int count = position.getIndex() + 1;
                        position.setIndex(count);
                    }

                    temp = temp.getNextSibling();
                }

                // Index the new element tree
                ElementIndexer.indexElements(render, newElement.element, elementIndex);

                // Refresh the element
                layout.setEffect(8);
                render.refreshElement(this.element);
                render.getEMPDocument().getElementQuery().setDirty(true);
            }

            return 1;
        } catch (Exception e) {
            Utils.printException(e);
        }

        return 0;
    }

    /**
     * This method will remove an element from the DOM. If the element is in the
     * document then the GUI representing the element in the DOM is also
     * removed. This method is used by Lua whenever removeChild is called on a
     * table object.
     * 
     * @param table
     *            The table object whose element will be removed from the DOM.
     * 
     * @return If the operation succeeds this method will return a value of 1
     *         for "true" to Lua. If the operation fails then this method will
     *         return a value of 0 for "false" to Lua.
     */
    public int removeChild(LuaMetatable table) {
        try {
            if (table == null) {
                // A null table counts as success (1), unlike appendChild and insertBefore, which
                // return 0 for null.
                return 1;
            }

            // Remove the child from the DOM
            Node temp = element.removeChild(table.element);
            if (temp == null) {
                return 0;
            }

            // If the parent is in the document then refresh
            if (render.getEMPDocument().isInCurrentElement(element)) {
                // Keep the removed child's view on the parent element
                GUIView view = (GUIView) table.element.getUserData("user_data_view");

                element.setUserData("user_data_removeChild", view, null);

                // Drop the child subtree from the id and class caches and refresh the parent
                render.getEMPDocument().refreshElement(table.element, true);
                render.refreshElement(element);
            }

            return 1;
        } catch (Exception e) {
            Utils.printException(e);
        }

        return 0;
    }

    /**
     * This method is used to set the inner HTML string of the bound element.
     * 
     * @param html
     *            The new inner HTML string for the bound element.
     */
    public void setInnerHTML(String html) {
        // A DivWebView takes the HTML directly. Any other ViewGroup has it parsed into DOM
        // children by the render, and the document is marked dirty. Empty HTML and other views are
        // ignored.
        if (!Utils.isEmpty(html) && view instanceof DivWebView) {
            ((DivWebView) view).setInnerHTML(html);
        } else if (!Utils.isEmpty(html) && view instanceof ViewGroup) {
            render.setInnerHTML(html, this, false);
            render.getEMPDocument().getElementQuery().setDirty(true);
        }
    }

    /**
     * This method is used to get the table of the bound element's parent. A
     * "group" parent is skipped.
     * 
     * @return A table bound to the parent element.
     */
    public LuaMetatable getParent() {
        // A "group" parent is transparent to Lua, so the table is bound to the grandparent
        // instead. This assumes the parent node is an Element, or null; a null parent reaches
        // setElement and throws there.
        Element parent = (Element) element.getParentNode();
        if (parent != null && "group".equals(parent.getNodeName())) {
            parent = (Element) parent.getParentNode();
        }
        return getInstance(render, parent);
    }

    /**
     * This method is used to get the tables of the bound element's child
     * elements. Children of a "group" element are returned in its place.
     * 
     * @return The child tables, or null if the element has no child nodes.
     */
    public LuaMetatable[] getChildren() {
        NodeList childNodes = element.getChildNodes();
        int length = childNodes.getLength();
        // Returns null, not an empty array, when there are no child nodes. If child nodes exist
        // but none is an element, the result is an empty array.
        if (length <= 0) {
            return null;
        }

        List<LuaMetatable> children = new ArrayList<LuaMetatable>();
        for (int i = 0; i < length; i++) {
            Node node = childNodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element child = (Element) node;
                // The children of a "group" are flattened into this element's list, one level deep
                // only; a group nested inside a group is returned as itself.
                if ("group".equals(child.getNodeName())) {
                    NodeList groupNodes = child.getChildNodes();
                    int groupLength = groupNodes.getLength();
                    for (int j = 0; j < groupLength; j++) {
                        Node groupNode = groupNodes.item(j);
                        if (groupNode.getNodeType() == Node.ELEMENT_NODE) {
                            children.add(getInstance(render, (Element) groupNode));
                        }
                    }
                } else {
                    children.add(getInstance(render, child));
                }
            }
        }

        int size = children.size();
        LuaMetatable[] tables = new LuaMetatable[size];
        for (int i = 0; i < size; i++) {
            tables[i] = children.get(i);
        }
        return tables;
    }

    /*
     * the define of event Listener
     */

    /**
     * @param id
     *            the event id.
     * @param param
     *            the event parameter.
     */
    public void setOnClickListener(int id, String param) {
        // Write event information to element userData

        HashMap listener = null;
        if (clickListeners.containsKey(element)) {
            listener = (HashMap) clickListeners.get(element);
        } else {
            listener = new HashMap();
            clickListeners.put(element, listener);
        }

        // Registering the same param again replaces its id. The user data then holds every id for
        // this element, in HashMap order, not in the order they were registered.
        listener.put(param, id);
        List events = new ArrayList<Integer>(listener.values());
        element.setUserData("onclick", events, null);
        // When the element already declares onclick in markup it is assumed to be bound, so
        // onBindEventList is only called for elements without the attribute.
        if (!element.hasAttribute("onclick")) {
            guiFactory.onBindEventList(element);
        }

    }

    /**
     * Types other than the four touch events are ignored.
     */
    public void addEventListener(String type, final int id, String param) {
        // Write event information to element userData(map)

        if ("touchstart".equals(type)) {
            addTouchStartListener(id, param);
        } else if ("touchend".equals(type)) {
            addTouchEndListener(id, param);
        } else if ("touchmove".equals(type)) {
            addTouchMoveListener(id, param);
        } else if ("touchcancel".equals(type)) {
            addTouchCancelListener(id, param);
        }
    }

    public void removeEventListener(String type) {

        // Remove event information from element userData(map)
        if ("touchstart".equals(type)) {
            removeTouchStartListener();
        } else if ("touchend".equals(type)) {
            removeTouchEndListener();
        } else if ("touchmove".equals(type)) {
            removeTouchMoveListener();
        } else if ("touchcancel".equals(type)) {
            removeTouchCancelListener();
        }
    }

    /**
     * Adds a touchstart listener.
     * 
     * @param id
     * @param param
     */
    private void addTouchStartListener(int id, String param) {

        HashMap listener = null;
        if (touchStartListeners.containsKey(element)) {
            listener = (HashMap) touchStartListeners.get(element);
        } else {
            listener = new HashMap();
            touchStartListeners.put(element, listener);
        }

        listener.put(param, id);
        List events = new ArrayList<Integer>(listener.values());
        // Touch listeners always rebind, whether or not a markup attribute is present.
        element.setUserData("touchstart", events, null);
        guiFactory.onBindEventList(element);
    }

    /**
     * Adds a touchend listener.
     * 
     * @param id
     * @param param
     */
    private void addTouchEndListener(int id, String param) {

        HashMap listener = null;
        if (touchEndListeners.containsKey(element)) {
            listener = (HashMap) touchEndListeners.get(element);
        } else {
            listener = new HashMap();
            touchEndListeners.put(element, listener);
        }

        listener.put(param, id);
        List events = new ArrayList<Integer>(listener.values());
        element.setUserData("touchend", events, null);
        guiFactory.onBindEventList(element);
    }

    /**
     * Adds a touchmove listener.
     * 
     * @param id
     * @param param
     */
    private void addTouchMoveListener(int id, String param) {

        HashMap listener = null;
        if (touchMoveListeners.containsKey(element)) {
            listener = (HashMap) touchMoveListeners.get(element);
        } else {
            listener = new HashMap();
            touchMoveListeners.put(element, listener);
        }

        listener.put(param, id);
        List events = new ArrayList<Integer>(listener.values());
        element.setUserData("touchmove", events, null);
        guiFactory.onBindEventList(element);
    }

    /**
     * Adds a touchcancel listener.
     * 
     * @param id
     * @param param
     */
    private void addTouchCancelListener(int id, String param) {

        HashMap listener = null;
        if (touchCancelListeners.containsKey(element)) {
            listener = (HashMap) touchCancelListeners.get(element);
        } else {
            listener = new HashMap();
            touchCancelListeners.put(element, listener);
        }

        listener.put(param, id);
        List events = new ArrayList<Integer>(listener.values());
        element.setUserData("touchcancel", events, null);
        guiFactory.onBindEventList(element);
    }

    /**
     * Removes the touchstart listeners.
     */
    private void removeTouchStartListener() {

        if (touchStartListeners.containsKey(element)) {
            HashMap listener = (HashMap) touchStartListeners.get(element);
            listener.clear();
            touchStartListeners.remove(element);
        }

        // The user data is cleared even if no listener map was present. All params for this touch
        // type are dropped at once.
        element.setUserData("touchstart", null, null);
    }

    /**
     * Removes the touchend listeners.
     */
    private void removeTouchEndListener() {

        if (touchEndListeners.containsKey(element)) {
            HashMap listener = (HashMap) touchEndListeners.get(element);
            listener.clear();
            touchEndListeners.remove(element);
        }

        element.setUserData("touchend", null, null);
    }

    /**
     * Removes the touchmove listeners.
     */
    private void removeTouchMoveListener() {

        if (touchMoveListeners.containsKey(element)) {
            HashMap listener = (HashMap) touchMoveListeners.get(element);
            listener.clear();
            touchMoveListeners.remove(element);
        }

        element.setUserData("touchmove", null, null);
    }

    /**
     * Removes the touchcancel listeners.
     */
    private void removeTouchCancelListener() {

        if (touchCancelListeners.containsKey(element)) {
            HashMap listener = (HashMap) touchCancelListeners.get(element);
            listener.clear();
            touchCancelListeners.remove(element);
        }

        element.setUserData("touchcancel", null, null);
    }

    /**
     * @param id
     *            the event id.
     * @param param
     *            the event parameter.
     */
    public void setOnChangeListener(int id, String param) {
        // Write event information to element userData
        HashMap listener = null;
        if (changeListeners.containsKey(element)) {
            listener = (HashMap) changeListeners.get(element);
        } else {
            listener = new HashMap();
            changeListeners.put(element, listener);
        }
        listener.put(param, id);
        List events = new ArrayList<Integer>(listener.values());
        element.setUserData("onchange", events, null);
        if (!element.hasAttribute("onchange")) {
            guiFactory.onBindEventList(element);
        }
    }

    public void setOnFocusListener(int id, String param) {

        HashMap listener = null;
        if (focusListeners.containsKey(element)) {
            listener = (HashMap) focusListeners.get(element);
        } else {
            listener = new HashMap();
            focusListeners.put(element, listener);
        }
        listener.put(param, id);

        List<Integer> events = new ArrayList<Integer>(listener.values());

        element.setUserData("onfocus", events, null);

        if (!element.hasAttribute("onfocus")) {
            guiFactory.onBindEventList(element);
        }
    }

    public void setOnBlurListener(int id, String param) {

        HashMap listener = null;
        if (blurListeners.containsKey(element)) {
            listener = (HashMap) blurListeners.get(element);
        } else {
            listener = new HashMap();
            blurListeners.put(element, listener);
        }
        listener.put(param, id);
        List<Integer> events = new ArrayList<Integer>(listener.values());
        element.setUserData("onblur", events, null);
        if (!element.hasAttribute("onblur")) {
            guiFactory.onBindEventList(element);
        }
    }

    public void removeOnClickListener(String param) {

        if (clickListeners.containsKey(element)) {
            HashMap listener = (HashMap) clickListeners.get(element);
            // An empty or missing map returns early and leaves the onclick user data as it is.
            if (null == listener || listener.size() <= 0) {
                return;
            } else {
                listener.remove(param);
                clickListeners.put(element, listener);

            }

            // The user data is rewritten with the remaining ids, which can be an empty list. The
            // listener is not unbound from the view.
            List<Integer> events = new ArrayList<Integer>(listener.values());
            element.setUserData("onclick", events, null);
        }
    }

    public void removeOnChangeListener(String param) {
        if (changeListeners.containsKey(element)) {
            HashMap listener = (HashMap) changeListeners.get(element);

            if (null == listener || listener.size() <= 0) {
                return;
            } else {
                listener.remove(param);
                changeListeners.put(element, listener);

            }

            List<Integer> events = new ArrayList<Integer>(listener.values());
            element.setUserData("onchange", events, null);
        }
    }

    public void removeOnFocusListener(String param) {

        if (focusListeners.containsKey(element)) {
            HashMap listener = (HashMap) focusListeners.get(element);
            if (null == listener || listener.size() <= 0) {
                return;
            } else {
                listener.remove(param);
                focusListeners.put(element, listener);

            }

            List<Integer> events = new ArrayList<Integer>(listener.values());
            element.setUserData("onfocus", events, null);
        }

    }

    public void removeOnBlurListener(String param) {

        if (blurListeners.containsKey(element)) {
            HashMap listener = (HashMap) blurListeners.get(element);
            if (null == listener || listener.size() <= 0) {
                return;
            } else {
                listener.remove(param);
                blurListeners.put(element, listener);

            }

            List<Integer> events = new ArrayList<Integer>(listener.values());
            element.setUserData("onblur", events, null);
        }

    }

    /**
     * This method is used to trigger the input control submit event.
     */
    public void submit() {
        if (view instanceof InputSubmit) {
            InputSubmit iSubmit = (InputSubmit) view;
            iSubmit.selfClick(render);
        }

    }

    /**
     * 显示加载动画
     */
    public void showLoading() {
        // Only one loading view can be stored per element, so a second call while one is shown
        // does nothing.
        if (element.getUserData("user_data_loading") != null) {
            // loadingView 已经存在
            return;
        }
        // The loading view copies the element view's layout params and goes into the same parent.
        // If the view has no parent yet, the parent element's view is used instead.
        final LoadingView loadingView = new LoadingView(view.getContext());

        // 设置Loading的布局和父View(this)的布局一致
        ViewGroup.LayoutParams layouParams = view.getLayoutParams();
        if (layouParams != null) {
            loadingView.setLayoutParams(layouParams);
        }
        // 将LoadingView存到Element
        element.setUserData("user_data_loading", loadingView, null);

        // 查找用于添加loadingView的父View
        ViewGroup viewParent = (ViewGroup) view.getParent();

        // 找不到则从父元素查找
        if (viewParent == null) {
            Element parent = (Element) element.getParentNode();
            viewParent = (ViewGroup) parent.getUserData("user_data_view");
            // The loading view is already stored in user data at this point, so a later
            // showLoading returns early even though nothing was shown.
            if (viewParent == null) {
                return;
            }

        }

        // Set before posting so the wait loop below cannot see a false value left over from an
        // earlier call. The flag is also cleared by the posted task and can be set through
        // setLoading.
        loading = true;
        final ViewGroup finalParent = viewParent;

        post(new Runnable() {
            @Override
            public void run() {
                finalParent.addView(loadingView);
                loadingView.startSpin();
                loading = false;
            }
        });

        // Blocks the calling thread until the posted task has added and started the loading view;
        // the task clears the flag, and each wait lasts at most THREAD_SLEEP_TIME, so the loop
        // re-checks every 30 ms. If this runs on the thread that executes GUI tasks, the task can
        // never run and the loop never ends.
        while (loading) {
            // wait may only be called while holding this object's monitor, otherwise it throws
            // IllegalMonitorStateException.
            synchronized (this) { // 此处必须是synchronized，不然wait方法会抛出异常
                try {
                    this.wait(THREAD_SLEEP_TIME);// 停一段时间，让loading界面显示出来
                } catch (InterruptedException e) {
                }
            }
        }

    }

    /**
     * 关闭加载动画
     */
    public void stopLoading() {
        if (element.getUserData("user_data_loading") == null) {
            // loadingView 不存在
            return;
        }

        // 查找loadingView所在的父View
        ViewGroup viewParent = (ViewGroup) view.getParent();

        // 找不到则从父元素查找
        if (viewParent == null) {
            Element parent = (Element) element.getParentNode();
            viewParent = (ViewGroup) parent.getUserData("user_data_view");
            if (viewParent == null) {
                return;
            }

        }
        final ViewGroup finalParent = viewParent;
        final LoadingView loadingView = (LoadingView) element.getUserData("user_data_loading");
        // 将LoadingView从Dom移除
        post(new Runnable() {
            @Override
            public void run() {
                loadingView.stopSpin();
                finalParent.removeView(loadingView);

                // User data is cleared only after the view is removed on the GUI thread, so a
                // showLoading issued in between still sees the old view and returns.
                getElementOf(LuaMetatable.this).setUserData("user_data_loading", null, null);
            }
        });
    }

    public void setTouchListener(int type, int index) {
        Utils.printLog("LuaMetatable", "zzzz ------------LuaMetatable setTouchListener");
    }

    public void setMatrix(CLEntity matrix) {

        // The current matrix is read first, and created as identity if needed, so the animation
        // runs from the old transform to the new one.
        float[] original = Utils.getMatrixFormClEntity(getMatrix());
        float[] destination = Utils.getMatrixFormClEntity(matrix);

        // Set the current CLEntity matrix to the new matrix
        this.matrix = matrix;

        Rect displayRect = layout.getDisplaySpace();
        final SkewAnimation skewAnimation = new SkewAnimation();
        // The skew pivots around the centre of the display space; for a 200x100 space the pivot is
        // (100, 50). Integer division drops the half pixel for odd sizes.
        skewAnimation.setMatrices(original, destination, (displayRect.width()) / 2, (displayRect.height()) / 2);
        skewAnimation.setDuration(100);
        // fillAfter keeps the final transform once the 100 ms animation ends.
        skewAnimation.setFillAfter(true);

        if (view instanceof View) {
            final View targetView = (View) view;
            Runnable runnable = new Runnable() {
                public void run() {
                    targetView.startAnimation(skewAnimation);
                }
            };
            post(runnable);
        }
    }

    /**
     * This method is a simple bridge that allows embedded Lua code to retrieve
     * a reference to the CLEntity matrix. The CLEntity class handles the logic
     * for manipulating the individual matrix values and eliminates the need for
     * this class to handle a very large default constructor.
     * 
     * @return A reference to the CLEntity matrix.
     */
    public CLEntity getMatrix() {
        if (matrix == null) {
            matrix = new CLEntity();

            // Initialize the default matrix
            matrix.put("m11", 1);
            matrix.put("m21", 0);
            matrix.put("m31", 0);

            matrix.put("m12", 0);
            matrix.put("m22", 1);
            matrix.put("m32", 0);

            matrix.put("m13", 0);
            matrix.put("m23", 0);
            matrix.put("m33", 1);
        }

        return matrix;
    }

    /*
     * Map functions
     */

    /**
     * This method is used to set the map type that is displayed to the user.
     * 
     * @param mapType
     *            The map type that will be set to the map's current type.
     */
    public void setMapType(final String mapType) {
        if (view instanceof DivMap) {
            // The map is changed on the GUI thread
            Runnable runnable = new Runnable() {
                public void run() {
                    // The view is read again through getViewOf when the task runs, so a setElement
                    // in between points the task at the new view; the instanceof check only
                    // applied to the old one.
                    DivMap divMap = (DivMap) getViewOf(LuaMetatable.this);
                    divMap.setMapType(mapType);
                }
            };
            post(runnable);
        }
    }

    /**
     * This method is used to set whether or not the GUI map view is allowed to
     * scroll around the world map.
     * 
     * @param scroll
     *            An integer indicating whether (1) or not (0) the world map
     *            should be allowed to scroll.
     */
    public void setMapScrollEnabled(final int scroll) {
        if (view instanceof DivMap) {
            // The map is changed on the GUI thread
            Runnable runnable = new Runnable() {
                public void run() {
                    DivMap divMap = (DivMap) getViewOf(LuaMetatable.this);
                    // Only 1 enables scrolling; any other value disables it.
                    divMap.setMapScrollEnabled(scroll == 1);
                }
            };
            post(runnable);
        }
    }

    /**
     * This method is used to set whether or not the GUI map view is allowed to
     * zoom in and out using standard GUI view operations.
     * 
     * @param zoom
     *            An integer indicating whether (1) or not (0) the world map
     *            should be allowed to zoom in and out.
     */
    public void setMapZoomEnabled(final int zoom) {
        if (view instanceof DivMap) {
            // The map is changed on the GUI thread
            Runnable runnable = new Runnable() {
                public void run() {
                    DivMap divMap = (DivMap) getViewOf(LuaMetatable.this);
                    // Only 1 enables zooming; any other value disables it.
                    divMap.setMapZoomEnabled(zoom == 1);
                }
            };
            post(runnable);
        }
    }

    /**
     * This method is used to add a map annotation that will display a pin on
     * the map's current location and will display a small title and subtitle
     * pane when the map pin is pushed.
     * 
     * @param latitude
     *            The string-ified latitude representing the pin's location.
     * @param longitude
     *            The string-ified longitude representing the pin's location.
     * @param title
     *            The string-ified title that will be displayed by the
     *            annotation.
     * @param subtitle
     *            The string-ified subtitle that will be displayed under the
     *            title.
     */
    public void addAnnotation(final String latitude, final String longitude, final String title, final String subtitle) {
        if (view instanceof DivMap) {
            // The map is changed on the GUI thread
            Runnable runnable = new Runnable() {
                public void run() {
                    // Parsing happens on the GUI thread; a latitude or longitude that is not a
                    // number throws NumberFormatException inside the task, not in this call.
                    double lat = Double.parseDouble(latitude);
                    double lon = Double.parseDouble(longitude);

                    DivMap divMap = (DivMap) getViewOf(LuaMetatable.this);
                    divMap.addAnnotation(lat, lon, title, subtitle);
                }
            };
            post(runnable);
        }
    }

    /**
     * This method is used to get the current position of the user.
     * 
     * @return An object array with the location information, or null if the
     *         view is not a map.
     */
    public Object[] getUserLocation() {
        if (view instanceof DivMap) {
            DivMap divMap = (DivMap) view;
            return divMap.getUserLocation();
        }
        return null;
    }

    /**
     * This method is used to get the all annotations that are displayed on the
     * map.
     * 
     * @return A Lua table containing all annotations currently on the map. If
     *         the view is not a map then this method will return null.
     */
    public CLEntity getAllAnnotations() {
        if (view instanceof DivMap) {
            DivMap divMap = (DivMap) view;
            return divMap.getAllAnnotations();
        }

        return null;
    }

    /**
     * This method is used to set the map's current longitude and latitude to
     * the given values.
     * 
     * @param latitude
     *            Describes the new latitude to position the map over.
     * @param longitude
     *            Describes the new longitude to position the map over.
     */
    public void setCenter(final double latitude, final double longitude) {
        if (view instanceof DivMap) {
            // The map is changed on the GUI thread
            Runnable postRunnable = new Runnable() {
                public void run() {
                    DivMap divMap = (DivMap) getViewOf(LuaMetatable.this);
                    divMap.setCenter(latitude, longitude);
                }
            };
            post(postRunnable);
        }
    }

    /*
     * Utility and Helper functions
     */

    /**
     * 向主线程发消息
     * 
     * @param r
     */
    public void post(Runnable r) {
        // Every UI change from this class goes through the GUI factory's task queue, so views are
        // touched only on the thread that runs those tasks.
        guiFactory.addGUITask(r);
    }

    /**
     * 延时向主线程发消息
     * 
     * @param r
     * @param delayMillis
     */
    public void postDelayed(Runnable r, long delayMillis) {
        guiFactory.addGUITaskDelayed(r, delayMillis);
    }

    public GUIGesture getGUIGesture() {
        // Created once per table and stored on the element. A view that can intercept gestures
        // gets the same handler, so gestures reach it.
        if (gestureHandler == null) {
            gestureHandler = new GUIGesture(this);
            element.setUserData("gesturelistener", gestureHandler, null);
            if (view instanceof InterceptGesture) {
                ((InterceptGesture) view).setGUIGesture(gestureHandler);
            }
        }
        return gestureHandler;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("LuaMetatable : ");
        builder.append(element.getNodeName());
        builder.append("   nodeType: ");
        builder.append(element.getNodeType());
        return builder.toString();
    }

    private void log(String msg) {
        Utils.print("LuaMetatable", "", msg);
    }

    /**
     * Drops every element's registered listener ids in all eight maps. The user data already
     * stored on elements is left unchanged.
     */
    public static void cleanMetatables() {
        clickListeners.clear();
        changeListeners.clear();
        focusListeners.clear();
        blurListeners.clear();
        touchStartListeners.clear();
        touchEndListeners.clear();
        touchMoveListeners.clear();
        touchCancelListeners.clear();
    }

    public static boolean setLoading(LuaMetatable table, boolean value) {
        return table.loading = value;
    }

    public static Element getElementOf(LuaMetatable table) {
        return table.element;
    }

    public static View getViewOf(LuaMetatable table) {
        return table.view;
    }
}
