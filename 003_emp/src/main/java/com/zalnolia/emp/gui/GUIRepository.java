/*
 * Keeps a static table that maps a tag name, optionally joined with its type attribute, to the
 * view class that renders it. The table is filled once in a static initializer when the class
 * loads. Lookups build the same key from an element's node name and type attribute and return the
 * registered class or null. Nothing falls back from a typed key to the bare tag name.
 */
package com.zalnolia.emp.gui;

import com.zalnolia.emp.SwitchToggleLayout;
import com.zalnolia.emp.gui.atom.A;
import com.zalnolia.emp.gui.atom.B;
import com.zalnolia.emp.gui.atom.Body;
import com.zalnolia.emp.gui.atom.Br;
import com.zalnolia.emp.gui.atom.Div;
import com.zalnolia.emp.gui.atom.DivMap;
import com.zalnolia.emp.gui.atom.DivWebView;
import com.zalnolia.emp.gui.atom.Form;
import com.zalnolia.emp.gui.atom.I;
import com.zalnolia.emp.gui.atom.Img;
import com.zalnolia.emp.gui.atom.InputButton;
import com.zalnolia.emp.gui.atom.InputCheckbox;
import com.zalnolia.emp.gui.atom.InputElevator;
import com.zalnolia.emp.gui.atom.InputHidden;
import com.zalnolia.emp.gui.atom.InputPassword;
import com.zalnolia.emp.gui.atom.InputRadio;
import com.zalnolia.emp.gui.atom.InputReset;
import com.zalnolia.emp.gui.atom.InputSegment;
import com.zalnolia.emp.gui.atom.InputSubmit;
import com.zalnolia.emp.gui.atom.InputSwitch;
import com.zalnolia.emp.gui.atom.InputText;
import com.zalnolia.emp.gui.atom.Label;
import com.zalnolia.emp.gui.atom.Option;
import com.zalnolia.emp.gui.atom.PlainAbsoluteLayout;
import com.zalnolia.emp.gui.atom.RichText;
import com.zalnolia.emp.gui.atom.Select;
import com.zalnolia.emp.gui.atom.Table;
import com.zalnolia.emp.gui.atom.TableScrollTable;
import com.zalnolia.emp.gui.atom.Td;
import com.zalnolia.emp.gui.atom.TextArea;
import com.zalnolia.emp.gui.atom.Th;
import com.zalnolia.emp.gui.atom.Tr;
import com.zalnolia.emp.tool.Utils;

import java.util.HashMap;

import org.w3c.dom.Element;

public class GUIRepository {

    /**
     * Raw map from assembled key string to Class; a later put for the same key replaces the
     * earlier class.
     */
    private static final HashMap viewClasses = new HashMap();

    static {

        // Keys are compared exactly, case included, so an element named DIV finds nothing in this
        // table.
        addGUIView("body", Body.class);
        addGUIView("br", Br.class);
        addGUIView("form", Form.class);
        addGUIView("llv", PlainAbsoluteLayout.class);

        // A bare div maps to Div, while a div of type webview or map is keyed "div-webview" or
        // "div-map" and gets its own class.
        addGUIView("div", Div.class);
        addGUIView("div", "webview", DivWebView.class);
        addGUIView("div", "map", DivMap.class);

        addGUIView("table", Table.class);
        addGUIView("tr", Tr.class);
        addGUIView("td", Td.class);
        addGUIView("th", Th.class);

        addGUIView("label", Label.class);
        addGUIView("a", A.class);
        addGUIView("b", B.class);
        // Aliases share a class here: strong with b, and below em with i.
        addGUIView("strong", B.class);
        addGUIView("i", I.class);
        addGUIView("em", I.class);
        addGUIView("img", Img.class);
        addGUIView("select", Select.class);
        addGUIView("option", Option.class);

        // No plain "input" key is registered, so an input with no type, or an unlisted type such
        // as "date", gets null from get.
        addGUIView("input","text", InputText.class);
        addGUIView("textarea", TextArea.class);
        addGUIView("input", "password", InputPassword.class);
        addGUIView("input", "button", InputButton.class);
        addGUIView("input", "reset", InputReset.class);
        addGUIView("input", "submit", InputSubmit.class);
        addGUIView("input", "checkbox", InputCheckbox.class);
        addGUIView("input", "radio", InputRadio.class);

        addGUIView("input", "segment", InputSegment.class);
        addGUIView("input", "switch", InputSwitch.class);
        addGUIView("input", "hidden", InputHidden.class);
        addGUIView("input", "elevator", InputElevator.class);
        addGUIView("richtext", RichText.class);

        // 以下组件不是HTML
        addGUIView("group", SwitchToggleLayout.class);
        // Table splits the same way: "table" gives Table and "table-scrolltable" gives
        // TableScrollTable.
        addGUIView("table", "scrolltable", TableScrollTable.class);
    }

    // ==================================view库维护========================================

    public static final void addGUIView(String node, Class gClass) {
        // Registers under the bare node name, since an empty type adds no suffix.
        addGUIView(node, "", gClass);
    }

    public static final void addGUIView(String node, String type, Class gClass) {
        String key = assembledKey(node, type);
        // A null class is ignored rather than stored, so it cannot clear an existing entry.
        if (gClass != null) {
            viewClasses.put(key, gClass);
        }
    }

    public static final Class get(Element element) {
        // DOM getAttribute returns an empty string for a missing attribute, so an untyped element
        // resolves by tag name alone.
        return get(element.getNodeName(), element.getAttribute("type"));
    }

    public static final Class get(String node, String type) {
        return get(assembledKey(node, type));
    }

    public static final Class get(String assembledKey) {
        return (Class) viewClasses.get(assembledKey);
    }

    //================================key==========================================
    // key格式：XXX-type [如：input-text]

    public static final String assembledKey(String node, String type) {
        // Example: ("input", "text") gives "input-text", while ("td", "") gives "td" unchanged.
        if (!Utils.isEmpty(type)) {
            node = node.concat("-").concat(type);
        }
        return node;
    }

    public static final String assembledKey(Element element) {
        return assembledKey(element.getNodeName(), element.getAttribute("type"));
    }
}
