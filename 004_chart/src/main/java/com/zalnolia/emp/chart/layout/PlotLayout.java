/*
 * Layout for a plot container that starts from a 320 by 200 default scaled to the screen; on each
 * positioning pass it sorts the container's ul children into y-scale, x-scale and plot lists and
 * has the DivPlot draw them in its space.
 */
package com.zalnolia.emp.chart.layout;

import android.graphics.Rect;

import com.zalnolia.emp.chart.atom.DivPlot;
import com.zalnolia.emp.dom.css.ComplexLayout;
import com.zalnolia.emp.tool.Utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PlotLayout extends ComplexLayout {
	private DivPlot mDivPlot = null;

	public PlotLayout(DivPlot divPlot) {
		super(Utils.defaultToScreen(320), Utils.defaultToScreen(200));
		this.mDivPlot = divPlot;
	}

	@Override
	public void adjustPosition(Rect mySpace, Rect rootSpace, Rect usedSpace) {
		// Base positioning runs first, so drawing gets mySpace as it stands after that call.
		super.adjustPosition(mySpace, rootSpace, usedSpace);
		NodeList children = this.mDivPlot.getElement().getChildNodes();
		List<Element> y = null;
		List<Element> x = null;
		List<Element> plot = null;
		for (int i = 0; i < children.getLength(); i++) {
			Node childNode = children.item(i);
			switch (childNode.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element childElement = (Element) childNode;
				// Test order matters: a ul typed yscale or xscale goes to that scale list, any
				// other ul counts as plot data, and non-ul elements are skipped.
				if (("ul".equals(childElement.getTagName()))
						&& ("yscale".equals(childElement.getAttribute("type")))) {
					if (y == null) {
						y = new ArrayList<Element>();
					}
					y.add(childElement);
				} else if (("ul".equals(childElement.getTagName()))
						&& ("xscale".equals(childElement.getAttribute("type")))) {
					if (x == null) {
						x = new ArrayList<Element>();
					}
					x.add(childElement);
				} else if ("ul".equals(childElement.getTagName())) {
					if (plot == null) {
						plot = new ArrayList<Element>();
					}
					plot.add(childElement);
				}
				break;
			}
		}
		// Drawing needs at least one of each kind, so a plot with a y-scale and data but no
		// x-scale draws nothing.
		if (y != null && x != null && plot != null) {
			this.mDivPlot.drawSelf(y, x, plot, mySpace);
		}
	}
}
