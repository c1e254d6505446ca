/*
 * Lazily creates one shared instance on the first getInstance call; the private constructor blocks
 * creation outside this class.
 */
package com.zalnolia.emp;

public class SharedInstance extends EventBindings
{
    private static SharedInstance instance = null;

    private SharedInstance()
    {
    }

    public static SharedInstance getInstance()
    {
        if (instance == null)
        {
            instance = new SharedInstance();
        }
        return instance;
    }

}
