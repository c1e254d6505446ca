/*
 * Adapts a list of DOM option elements for a list widget. Each row is a single-line,
 * end-ellipsized TextView showing the element's text content, styled through FontStyle from a
 * shared BaleRepository of style values. The defaults are a size from Utils.getFontSize(16),
 * opaque black and centring, and setStyle can override any key.
 */
package com.zalnolia.emp;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalnolia.emp.dom.BaleRepository;
import com.zalnolia.emp.dom.css.FontStyle;
import com.zalnolia.emp.tool.Utils;

import java.util.List;

import org.w3c.dom.Element;

public class OptionListAdapter extends BaseAdapter {

    private Context context = null;

    /**
     * May be null; getCount then reports 0, so getView is not reached.
     */
    private List elements = null;

    private BaleRepository styles = null;

    public OptionListAdapter(Context context, List optionElements) {

        super();

        this.context = context;

        this.elements = optionElements;

        styles = new BaleRepository();

        styles.put("font-size", Utils.getFontSize(16));
        styles.put("color", 0xFF000000);
        styles.put("text-valign", Gravity.CENTER_VERTICAL);
        styles.put("text-align", Gravity.CENTER_HORIZONTAL);
        styles.put("font-weight", false);
        styles.put("font-style", false);
    }

    public int getCount() {

        return elements == null ? 0 : elements.size();
    }

    public Object getItem(int position) {

        // Entries are cast to Element, so the list must contain only DOM elements.
        return elements == null ? null : (Element) elements.get(position);
    }

    public long getItemId(int position) {

        return (long) position;
    }

    public void setStyle(String key, Object value) {

        styles.put(key, value);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // Style is applied only when a new TextView is created. A setStyle call therefore affects
        // only rows built afterwards, and recycled views keep their old style.
        if (convertView == null || !(convertView instanceof TextView)) {

            convertView = new TextView(context);
            ((TextView) convertView).setSingleLine(true);
            ((TextView) convertView).setPadding(0, 0, 0, 0);
            ((TextView) convertView).setEllipsize(TextUtils.TruncateAt.END);

            // No element is passed; all style values come from styles.
            new FontStyle().onApplyStyle(null, ((TextView) convertView), styles);
        }

        // Get value of this item, and set it to textView
        Element element = (Element) elements.get(position);
        // getTextContent returns the concatenated text of the element and all its descendants.
        String text = element.getTextContent();

        ((TextView) convertView).setText(text);

        ((TextView) convertView).setDrawingCacheEnabled(false);

        ((TextView) convertView).requestLayout();

        return convertView;
    }
}
