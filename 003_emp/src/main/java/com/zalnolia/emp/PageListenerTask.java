/*
 * Thread-pool task that tells a page listener its page has finished; queued at priority 0 after a
 * root page is shown without animation.
 */
package com.zalnolia.emp;

import android.os.Handler;

import com.zalnolia.emp.render.EMPThreadPool;
import com.zalnolia.emp.render.compose.Compose;

class PageListenerTask extends EMPThreadPool.Task {
    final Compose.OnPageListener listener;
    final Handler handlerOwner;

    PageListenerTask(Handler h, int priority, Compose.OnPageListener l) {
        super(priority);
        handlerOwner = h;
        listener = l;
    }

    @Override
    public void doRun() throws Exception {
        listener.onPageFinished(0, "");
    }
}
