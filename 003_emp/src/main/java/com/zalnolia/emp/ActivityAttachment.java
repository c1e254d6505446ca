/*
 * An Attachment whose constructor accepts an activity and a render but keeps neither.
 */
package com.zalnolia.emp;

import android.app.Activity;

import com.zalnolia.emp.data.attachment.Attachment;
import com.zalnolia.emp.render.EMPRender;

public class ActivityAttachment implements Attachment {

	public ActivityAttachment(Activity argActivity, EMPRender argRender) {
	}
}
