/*
 * Turns table border attributes into decoration flags and a corner radius on one BgStyle. That
 * BgStyle is given at construction and changed in place by every check. checkBorderProperty reads
 * the element's own border attribute. The row and cell checks instead climb to the enclosing
 * table: the parent for a row, the grandparent for a cell. Unless that table has border="0", they
 * add corner flags chosen by the element's position among its siblings and copy the border-radius
 * from the table's Layout.
 */
package com.zalnolia.emp.gui.atom.property;

import com.zalnolia.emp.ElementIndexer;
import com.zalnolia.emp.dom.css.BgStyle;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.tool.Utils;

import org.w3c.dom.Element;

public class PropertyBorder {

    private BgStyle bgStyle;

    public PropertyBorder(BgStyle bgStyle){
        this.bgStyle = bgStyle;
    }

    /**
     * Only the exact strings "0" and "1" have an effect; a missing attribute or another value such
     * as "2" or " 1" leaves the decorations as they were.
     */
    public void checkBorderProperty(Element element) {
        if (element.hasAttribute("border")) {
            String attr_border = element.getAttribute("border");
            if (attr_border.equals("0")) {
                bgStyle.removeDecorate(8160); // 全部边框
            } else if (attr_border.equals("1")) {
                bgStyle.addDecorate(8160); // 全部边框
            }
        }
    }

    /**
     * @param element tr
     */
    public void checkTrBorderProperty(Element element) {
        Element tableElement = (Element) element.getParentNode();
        boolean noBorder = false;
        if (tableElement.hasAttribute("border")
                && tableElement.getAttribute("border").equals("0")) {
            noBorder = true;
        }

        // A missing border attribute counts as bordered; only border="0" skips both the corner
        // flags and the radius.
        if (!noBorder) {
            // A lone row has no element siblings on either side, so it receives both 96 and 384.
            if (ElementIndexer.previousElementSibling(element) == null) {
                bgStyle.addDecorate(96); // 顶部两角
            }

            if (ElementIndexer.nextElementSibling(element) == null) {
                bgStyle.addDecorate(384); // 底部两角
            }

            // If the table has no Layout under this key, or its border-radius is empty, the style
            // keeps its current radius.
            Layout tableLayout = (Layout) tableElement
                    .getUserData("user_data_style");
            String radius = (tableLayout != null ? tableLayout
                    .getStyleByName("border-radius") : null);
            if (!Utils.isEmpty(radius)) {
                bgStyle.setStyleByName("border-radius", radius);
            }
        }

    }

    /**
     * @param element td
     */
    public void checkTdBorderProperty(Element element) {
        // A cell reaches its table in two parent hops, so it must sit directly in a row that sits
        // directly in the table.
        Element trElement = (Element) element.getParentNode();
        Element tableElement = (Element) trElement.getParentNode();

        boolean noBorder = false;
        if (tableElement.hasAttribute("border")
                && tableElement.getAttribute("border").equals("0")) {
        	noBorder = true;
        }

            if (!noBorder) {
                // Only cells in the first or last row get flags; the single cell of a one-row,
                // one-cell table gets all of 32, 64, 128 and 256.
                if (ElementIndexer.previousElementSibling(trElement) == null) {// 第一行时
                    if (ElementIndexer.previousElementSibling(element) == null) { // 最左侧
                        bgStyle.addDecorate(32);
                    }
                    if (ElementIndexer.nextElementSibling(element) == null) { // 最右侧
                        bgStyle.addDecorate(64);
                    }
                }
                if (ElementIndexer.nextElementSibling(trElement) == null) {// 最后一行时
                    if (ElementIndexer.previousElementSibling(element) == null) { // 最左侧
                        bgStyle.addDecorate(128);
                    }
                    if (ElementIndexer.nextElementSibling(element) == null) { // 最右侧
                        bgStyle.addDecorate(256);
                    }
                }

                Layout tableLayout = (Layout) tableElement
                        .getUserData("user_data_style");
                String radius = (tableLayout != null ? tableLayout
                        .getStyleByName("border-radius") : null);
                if (!Utils.isEmpty(radius)) {
                    bgStyle.setStyleByName("border-radius", radius);
                }
            }
    }
}
