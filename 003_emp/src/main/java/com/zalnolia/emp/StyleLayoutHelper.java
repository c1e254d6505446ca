/*
 * Walks an element's descendants depth first and, for each child element carrying a Layout under
 * the "user_data_style" user-data key, zooms it or requests its layout, then recurses into that
 * child. Children without such a Layout are skipped along with their whole subtree.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.dom.css.Layout;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StyleLayoutHelper
{
    public static void zoomChildren(Element parent, float zoomX, float zoomY)
    {
        // zoom the children relevant with their parents zooming.
        NodeList nl = parent.getChildNodes();
        int nodesCount = nl.getLength();

        // The walk is skipped when the list has at most one node and
        // ElementIndexer.isSingleElementList returns false for it.
        if (nodesCount <= 1 && !ElementIndexer.isSingleElementList(nl))
        {
            return;
        }

        com.zalnolia.emp.dom.css.Layout childLayout = null;
        Element e = null;

        Node node = null;
        int nType = 0;
        for (int i = 0; i < nodesCount; i++)
        {
            node = nl.item(i);
            nType = node.getNodeType();
            if (nType == Node.ELEMENT_NODE)
            {
                e = (Element) node;
                childLayout = (com.zalnolia.emp.dom.css.Layout) e.getUserData("user_data_style");
                if (childLayout != null)
                {
                    // The false third argument is passed for every child, and the same zoomX and
                    // zoomY reach every depth.
                    childLayout.zoom(zoomX, zoomY, false);
                    zoomChildren(e, zoomX, zoomY);
                }
            }
        }
    }


    public static void requestChildrenLayout(Element parent)
    {
        // request the children layout after parent request layout.
        NodeList nl = parent.getChildNodes();
        int nodesCount = nl.getLength();

        if (nodesCount <= 1 && !ElementIndexer.isSingleElementList(nl))
        {
            return;
        }

        com.zalnolia.emp.dom.css.Layout childLayout = null;
        Element e = null;

        Node node = null;
        int nType = 0;
        for (int i = 0; i < nodesCount; i++)
        {
            node = nl.item(i);
            nType = node.getNodeType();
            if (nType == Node.ELEMENT_NODE)
            {
                e = (Element) node;
                childLayout = (com.zalnolia.emp.dom.css.Layout) e.getUserData("user_data_style");
                if (childLayout != null)
                {
                    // Each child requests layout before its own children do, giving a parent-first
                    // order.
                    childLayout.requestLayout();
                    requestChildrenLayout(e);
                }
            }
        }
    }
}
