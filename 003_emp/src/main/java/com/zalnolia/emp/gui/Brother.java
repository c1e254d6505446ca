/*
 * Declares a single accessor returning a raw list of brother objects.
 */
package com.zalnolia.emp.gui;

import java.util.List;

public interface Brother {
    public List getBrother();
}
