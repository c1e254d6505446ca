/*
 * An invisible placeholder for a hidden input: it never takes focus, starts disabled and binds no
 * element.
 */
package com.zalnolia.emp.gui.atom;

import android.content.Context;
import android.widget.AbsoluteLayout;

import com.zalnolia.emp.dom.css.EmptyLayout;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.gui.GUIView;

import org.w3c.dom.Element;

public class InputHidden extends AbsoluteLayout implements GUIView {

  public InputHidden(Context context) {
    super(context);
    setFocusable(false);
    setFocusableInTouchMode(false);

    setEnabled(false);
  }

  /**
   * A new EmptyLayout is returned on every call.
   */
  public Layout onBuildLayout() {
    return new EmptyLayout();
  }

  @Override
  public void onBindElement(Element e) {

  }
}
