/*
 * Lays out a table element given to createLayout. Each element child is placed inside the table's
 * display space while the space they use is accumulated. The table's TableLayout then refreshes
 * its space, its style is baled, and the table is drawn after its children. composeDocument
 * ignores the document and does nothing when there is no root.
 */
package com.zalnolia.emp;

import android.graphics.Rect;

import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.dom.css.TableLayout;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.compose.Compose;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TableCompose extends Compose {
	private Element rootElement3 = null; // client specified layout root

	public TableCompose(EMPRender render) {
		super(render);
	}

	public void createLayout(Element element) {
		rootElement3 = element;
	}

	@Override
	public String composeDocument(Document doc) {
		if (rootElement3 != null) {
			layoutTable(rootElement3);
		}
		return null;
	}
	
	private final void layoutTable(Element element){
		Layout baseStyle = (Layout) element.getUserData("user_data_style");
		// Without a Layout stored on the table element, neither the table nor its children are
		// laid out or drawn.
		if(baseStyle==null){
			return;
		}
		Rect parentSpace = baseStyle.getDisplaySpace();
		NodeList cells = element.getChildNodes();
		int childSize = cells.getLength();
		// Children are laid out when there are several child nodes, or when the indexer accepts
		// the single-node list. Non-element nodes are skipped in the loop.
		if(childSize >1 || ElementIndexer.isSingleElementList(cells)){
			Rect usedSpace = new Rect();
			for(int i=0; i<childSize; ++i){
				Node child = cells.item(i);
				if(child.getNodeType()!=Element.ELEMENT_NODE)
					continue;
				this.layoutChild((Element)child, parentSpace, usedSpace);
			}
			
			((TableLayout)baseStyle).refreshSpace(parentSpace, usedSpace);;
		}
		// bale style
		baseStyle.baleStyle(parentSpace);
		
		/* one by one */
		this.drawElement(baseStyle, element);
	}
	
	private final void layoutChild(Element child, Rect parentSpace, Rect usedSpace){
		// A child without a stored Layout is neither positioned nor drawn.
		Layout baleStyle = (Layout) child.getUserData("user_data_style");
		if(baleStyle == null){
			return;
		}
		
		baleStyle.adjustCoordinate(baleStyle.getDisplaySpace(), parentSpace, usedSpace);
		
		this.drawElement(baleStyle, child);
	}

	@Override
	public Object execute(Object doc) {
		return composeDocument((Document)doc);
	}
	
}
