/*
 * Groups two callback interfaces, one taking a loaded list and one taking a new width and height.
 */
package com.zalnolia.emp;

import java.util.List;

public class Callbacks
{
    public interface ListCallback
    {
        public void onListLoaded(List items);
    }

    public interface SizeCallback
    {
        public void onSizeChanged(int newWidth, int newHeight);
    }
}
