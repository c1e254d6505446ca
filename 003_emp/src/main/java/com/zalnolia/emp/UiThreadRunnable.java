package com.zalnolia.emp;

import com.zalnolia.emp.gui.atom.Img;
import com.zalnolia.emp.gui.atom.Img$4;

public class UiThreadRunnable implements Runnable {

    final Img$4 owner;

    public UiThreadRunnable(Img$4 owner) {
        this.owner = owner;
    }

    public void run() {
        this.owner.this$0.setImageDrawable(
                Img.getDrawable(owner.this$0));
        this.owner.this$0.invalidate();
    }
}
