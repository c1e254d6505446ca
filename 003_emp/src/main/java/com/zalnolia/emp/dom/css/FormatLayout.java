/*
 * Lays out a RichText: the inherited FontLayout computes the default space, then the RichText
 * formats its text within it and the rectangle it returns becomes the result.
 */
package com.zalnolia.emp.dom.css;

import android.graphics.Rect;

import com.zalnolia.emp.gui.atom.RichText;

/**
 * 由RichText对默认空间中的文本进行格式化的布局
 */
public class FormatLayout extends FontLayout {
    private RichText richText = null;

    public FormatLayout(RichText element, Style style) {
        super(element, style);
        richText = (RichText) element;
    }

    @Override
    public Rect getDefaultSpace(Rect defaultSpace, Rect parentSpace) {
        defaultSpace = super.getDefaultSpace(defaultSpace, parentSpace);
        return richText.formatText(defaultSpace);
    }
}
