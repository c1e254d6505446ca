/*
 * Target of a secure keyboard, which adds one piece of input or deletes one.
 */
package com.zalnolia.emp.gui.atom.keyboard;

/** 表示一个安全键盘输入对象 */
public interface EMPSecurityView{
	
	void addOneInfo(String dataInfo);
	
	void deleteOneInfo();

}
