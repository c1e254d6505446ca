/*
 * Lays out a table as a scrolling block whose column widths are shared by its rows.
 * getDefaultSpace scans each TrLayout row for TdLayout cells with a CSS width and records the
 * widest fixed width per column index, marked by adding 10000. adjustSpace then sizes the table
 * from the column total and hands out the width column by column, with the last column taking the
 * rest. It then passes the final width to each row and clears the map. getTdWidthList returns the
 * map itself rather than a copy.
 */
package com.zalnolia.emp.dom.css;

import android.graphics.Rect;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * <p>Title: 表格</p>
 */
public class TableLayout extends ScrollLayout {

    public TableLayout(int def_width, int def_height) {
        super(def_width, def_height);
    }

    public HashMap getTdWidthList() {
        return tdWidthList;
    }

    @Override
    public void adjustPosition(Rect rect, Rect parent, Rect next) {
        // Block positioning replaces the inherited row flow.
        adjustBlockPosition(rect, parent, next);
    }

    protected void reportTdWidth(int key, int newWidth) {

        // Keeps the largest width reported for each column; because of the 10000 marker, any fixed
        // width outranks a plain one.
        if (tdWidthList.containsKey(key)) {
            int oldWidth = ((Integer)tdWidthList.get(key)).intValue();
            if (oldWidth < newWidth) {
                tdWidthList.put(key, newWidth);
            }
        } else {
            tdWidthList.put(key, newWidth);
        }
    }

    @Override
    public Rect getDefaultSpace(Rect parentSpace, Rect contentSpace) {

        // 收集各列单元格定义的宽度
        NodeList nodes = mElement.getChildNodes();
        int count = nodes.getLength();
        for (int i = 0; i < count; ++i) {
            Node node = nodes.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            Element element = (Element)node;
            Layout layout = (Layout)element.getUserData("user_data_style");
            if (layout == null || !(layout instanceof TrLayout)) {
                continue;
            }

            NodeList nodes2 = element.getChildNodes();
            int count2 = nodes2.getLength();

            // position advances for every TdLayout cell, so a cell without a fixed width still
            // takes up a column index.
            int position = 0;// 单元格列position
            for (int j = 0; j < count2; ++j) {

                Node td = nodes2.item(j);
                if (td.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }

                Element tdEle = (Element)td;
                Layout tdLayout = (Layout)tdEle.getUserData("user_data_style");
                if (tdLayout == null || !(tdLayout instanceof TdLayout)) {
                    continue;
                }

                // 取得固定的td宽
                int tdWidth = 0;
                // For example, cells fixed at 80 and 120 px record 10080 at column 0 and 10120 at
                // column 1.
                if (tdLayout.fixWidth()) {
                    tdWidth = ((TdLayout)tdLayout).getCssScreenWidth();

                    // 加10000标记为固定宽度
                    reportTdWidth(position, tdWidth + 10000);
                }
                position++; // 列position推进
            }
        }

        return super.getDefaultSpace(parentSpace, contentSpace);
    }

    /**
     * Keys are column indices and values are widths; values above 10000 mark CSS-fixed columns.
     */
    private HashMap tdWidthList = new HashMap(); // 每个单元格宽

    @Override
    public void adjustSpace(Rect dst, Rect content) {

        // The width before the scroll adjustment serves as the upper bound below.
        int W_0 = dst.width();
        super.adjustSpace(dst, content);

        // 各列宽度之和
        int totalWidth = 0;
        for (int i = 0; i < tdWidthList.size(); i++) {
            // The % 10000 strips the fixed marker, so 10080 and 10120 sum to 200.
            totalWidth += ((Integer)tdWidthList.get(i)).intValue() % 10000;
        }

        // With W_0 at 300, a column total of 350 first widens the table to 350 and is then capped
        // back at 300. A total of 200 leaves whatever width the superclass set.
        if (!fixWidth()) {

            // 根据列宽调整表格宽度，但不超过原宽度
            if (totalWidth > dst.width()) {
                dst.right = dst.left + totalWidth;
            }
            if (dst.width() > W_0) {
                dst.right = dst.left + W_0;
            }
        }

        int usedWidth = 0; // 已分配的列宽
        int map = 0; // 列下标
        int standardWidth = 0; // 当前列宽

        // Covers all columns but the last; when the loop ends, map holds the last index.
        for (map = 0; map < tdWidthList.size() - 1; map++) {

            // Fixed columns keep their full width even past the table edge. Plain columns are
            // clipped to the space left, as long as some remains.
            standardWidth = ((Integer)tdWidthList.get(map)).intValue() % 10000;

            // 固定宽度的列去掉标记；否则不超出表格宽度
            if (((Integer)tdWidthList.get(map)).intValue() > 10000) {
                tdWidthList.put(map, standardWidth);
            } else if (usedWidth + standardWidth > dst.width() && (dst.width() - usedWidth > 0)) {
                tdWidthList.put(map, dst.width() - usedWidth);
            }

            usedWidth += ((Integer)tdWidthList.get(map)).intValue();
        }

        // 最后一列占用剩余宽度
        if (tdWidthList.containsKey(map)) {

            standardWidth = ((Integer)tdWidthList.get(map)).intValue() % 10000;
            // A fixed last column keeps its width only when it does not fit; otherwise it takes
            // exactly the remaining width. For example, a 300-wide table with columns 80 and fixed
            // 120 gives the last column 220.
            if (((Integer)tdWidthList.get(map)).intValue() > 10000
                    && usedWidth + standardWidth >= dst.width()) {
                tdWidthList.put(map, standardWidth);
            } else {
                tdWidthList.put(map, dst.width() - usedWidth);
            }
        }

        // 重定位表格,列定位

        // 通知各行重新调整
        NodeList nodes = mElement.getChildNodes();
        int count = nodes.getLength();
        for (int i = 0; i < count; ++i) {
            Node node = nodes.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            Element element = (Element)node;
            Layout layout = (Layout)element.getUserData("user_data_style");
            if (layout == null || !(layout instanceof TrLayout)) {
                continue;
            }

            TrLayout trLayout = (TrLayout)layout;
            // Rows receive the final table width while the map still holds the distributed widths;
            // the map is cleared afterwards so the next getDefaultSpace starts empty.
            trLayout.readjustSpace(dst.width());
        }

        // 清空数据槽
        tdWidthList.clear();
    }

    /**
     * 调用滚动布局的空间调整
     */
    public final void refreshSpace(Rect rect, Rect bound) {

        // This skips the column pass, so neither the table width nor tdWidthList changes; only the
        // inherited scroll check runs.
        super.adjustSpace(rect, bound);
    }

}
