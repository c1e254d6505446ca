/*
 * Contract for objects whose properties can be reset or set by name and value.
 */
package com.zalnolia.emp;

public interface PropertyCapable
{
    void resetProperty();

    void initProperty(String name, String value);
}
