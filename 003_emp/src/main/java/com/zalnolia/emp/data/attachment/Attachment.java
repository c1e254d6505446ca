/*
 * Declares an empty interface with no methods or constants.
 */
package com.zalnolia.emp.data.attachment;

public interface Attachment
{
}
