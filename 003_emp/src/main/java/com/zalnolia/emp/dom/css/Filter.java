/*
 * Background style whose constructors and name lookup defer unchanged to BgStyle.
 */
package com.zalnolia.emp.dom.css;

public class Filter extends BgStyle {

	public Filter(boolean isFloat) {
		super(isFloat);
	}

	public Filter() {
		super();
	}

	@Override
	public Style setStyleByName(String name, String value) {

		return super.setStyleByName(name, value);
	}
}
