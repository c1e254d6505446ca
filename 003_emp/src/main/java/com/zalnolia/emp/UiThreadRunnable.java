/*
 * When run, re-applies the owner Img's stored drawable as its image and invalidates the view to
 * redraw it.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.gui.atom.Img;

public class UiThreadRunnable implements Runnable {

    final Img owner;

    public UiThreadRunnable(Img owner) {
        this.owner = owner;
    }

    public void run() {
        this.owner.setImageDrawable(
                Img.getDrawable(owner));
        this.owner.invalidate();
    }
}
