/*
 * Leaf node with its own private name; the one-argument constructor hands the name to LeafNode and
 * leaves this field null until setName.
 */
package com.zalnolia.emp;

public class NamedItem extends LeafNode
{
    private String name;

    public NamedItem()
    {
    }

    public NamedItem(String name)
    {
        super(name);
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}
