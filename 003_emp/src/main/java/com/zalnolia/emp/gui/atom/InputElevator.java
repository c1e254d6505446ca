/*
 * A label that opens an ElevatorBoard when it is clicked, seeded with the label's current text.
 */
package com.zalnolia.emp.gui.atom;

import android.content.Context;
import android.view.Gravity;

import com.zalnolia.emp.gui.GUISelfOnClick;
import com.zalnolia.emp.gui.atom.keyboard.ElevatorBoard;
import com.zalnolia.emp.render.EMPRender;

public class InputElevator extends Label implements GUISelfOnClick {

  private Context context = null;

  public InputElevator(Context context) {
    super(context);
    this.context = context;
    setEnabled(true);
  }

  protected ElevatorBoard mDialog = null;

  @Override
  public void selfClick(EMPRender render) {
    // The board is created once, on the first click, bound to this view and then reused; it is
    // shown at the bottom, horizontally centred.
    if (mDialog == null) {
      mDialog = new ElevatorBoard(context, this);
    }
    mDialog.setDate(getText().toString());
    mDialog.showAtLocation(this, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
  }
}
