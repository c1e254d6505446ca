/*
 * Contract for views that set and read named properties as strings.
 */
package com.zalnolia.emp.gui;

public interface Property {

    public boolean setPropertyByName(String name, String value);

    public String getPropertyValue(String name);

}
