/*
 * Holds the default layout and style values for each markup control as public static fields, with
 * one nested class per tag. None of the fields is final, so any code can change a default at
 * runtime, and every later read in the process sees the new value. EMPConfig's body, form, div, td
 * and br setters write straight into these fields. Several nested classes have no fields at all.
 * The size fields mix the negative values -3 and -2 with positive pixel counts. The colour arrays
 * are shared array objects, so changing one element changes it for every reader.
 */
package com.zalnolia.emp.tool;

import com.zalnolia.emp.gui.atom.keyboard.SecurityKeyboard;
import com.zalnolia.emp.gui.atom.property.PropertyImg;
import com.zalnolia.emp.gui.atom.property.handle.TextEffectHandler;

/**
 * 
 * 以控件为单位设默认值
 */
public class ControlConfig {
	/**
	 * body
	 */
	public static class Body{
		/**
		 * body左边的缩进
		 */
		public static int DEF_PADDING_LEFT = 0;
		/**
		 * body上方的缩进
		 */
		public static int DEF_PADDING_TOP = 0;
		/**
		 * body右边的缩进
		 */
		public static int DEF_PADDING_RIGHT = 0;
		/**
		 * body下方的缩进
		 */
		public static int DEF_PADDING_BOTTOM = 0;
		/**
		 * 上下行之间的间距
		 */
			public static int DEF_LINESPACING = 5;
		/**
		 * 左右列之间的间距
		 */
		public static int DEF_ROWSPACING = 0;
	}
	/**
	 * div
	 */
	public static class Div{
		/**
		 * div宽度
		 */
		public static int DEF_WIDTH = -3;
		/**
		 * div高度
		 */
		public static int DEF_HEIGHT = -3;
		/**
		 * div左边的缩进
		 */
		public static int DEF_PADDING_LEFT = 0;
		/**
		 * div上方的缩进
		 */
		public static int DEF_PADDING_TOP = 0;
		/**
		 * div右边的缩进
		 */
		public static int DEF_PADDING_RIGHT = 0;
		/**
		 * div下方的缩进
		 */
		public static int DEF_PADDING_BOTTOM = 0;
		/**
		 * 上下行之间的间距
		 */
		public static int DEF_LINESPACING = 5;
		/**
		 * 左右列之间的间距
		 */
		public static int DEF_ROWSPACING = 5;
	}
	/**
	 * form
	 */
	public static class Form{
		/**
		 * form宽度
		 */
		public static int DEF_WIDTH = -3;
		/**
		 * form高度
		 */
		public static int DEF_HEIGHT = -3;
		/**
		 * form左边的缩进
		 */
		public static int DEF_PADDING_LEFT = 5;
		/**
		 * form上方的缩进
		 */
		public static int DEF_PADDING_TOP = 5;
		/**
		 * form右边的缩进
		 */
		public static int DEF_PADDING_RIGHT = 5;
		/**
		 * form下方的缩进
		 */
		public static int DEF_PADDING_BOTTOM = 5;
		/**
		 * 上下行之间的间距
		 */
		public static int DEF_LINESPACING = 5;
		/**
		 * 左右列之间的间距
		 */
		public static int DEF_ROWSPACING = 5;
	}
	/**
	 *  a
	 */
	public static class A{
		/**
		 * 字体颜色
		 */
		public static String DEF_FONT_COLOR = "#0000FF";
		/**
		 * 点击后的颜色
		 */
		public static String DEF_FONT_COLOR_ACTIVE = "#FF0000";
		/**
		 * 失效后的颜色
		 */
		public static String DEF_FONT_COLOR_INACTIVE = null;
		/**
		 * breakmode
		 */
		public static TextEffectHandler.BreakMode DEF_BREAK_MODE = null;
		/**
		 * 客户端也可以自己决定是否出现，默认出现
		 */
		public static boolean DEF_UNDERLINE = true;
				
	}
	/**
	 * b
	 */
	public static class B{
	}
	/**
	 * <br>标签
	 */
	public static class Br{
		/**
		 * <br>的高度
		 */
		public static int DEF_HEIGHT = 35;
	}
	/**
	 * I
	 */
	public static class I{
	}
	/**
	 * img
	 */
	public static class Img{
		/**
		 * img宽度
		 */
		public static int DEF_WIDTH = 30;
		/**
		 * img高度
		 */
		public static int DEF_HEIGHT = 30;
		/**
		 * loading图片
		 */
		public static String DEF_LOADING_IMG = "ryt_img_loading" + ".jpg";
		/**
		 * 下载失败图片
		 */
		public static String DEF_FAILED_IMG = "ryt_img_failed" + ".jpg";
	}
	/**
	 * input button
	 */
	public static class InputButton{
		/**
		 * 宽度
		 */
		public static int DEF_WIDTH = -3;
		/**
		 * 高度
		 */
		public static int DEF_HEIGHT = -3;
		/**
		 * 左边的缩进
		 */
		public static int DEF_PADDING_LEFT = 0;
		/**
		 * 上方的缩进
		 */
		public static int DEF_PADDING_TOP = 0;
		/**
		 * 右边的缩进
		 */
		public static int DEF_PADDING_RIGHT = 0;
		/**
		 * 下方的缩进
		 */
		public static int DEF_PADDING_BOTTOM = 0;
		/**
		 * 延迟时间
		 */
		public static int DEF_DELAY = 0;
	}
	/**
	 * input checkbox
	 */
	public static class InputCheckbox{
		/**
		 * 宽度
		 */
		public static int DEF_WIDTH = -3;
		/**
		 * 高度
		 */
		public static int DEF_HEIGHT = -3;
		/**
		 * breakmode
		 */
		public static TextEffectHandler.BreakMode DEF_BREAK_MODE = null;
	}
	/**
	 * input elevator
	 */
	public static class InputElevator{
	}
	/**
	 * input hidden
	 */
	public static class InputHidden{
	}
	/**
	 * input password
	 */
	public static class InputPassword{
		/**
		 * 键盘类型
		 */
		public static SecurityKeyboard.KEYBOARD_TYPE DEF_KEYBOARD_TYPE = SecurityKeyboard.KEYBOARD_TYPE.NUMBER;
		/**
		 * 键盘是否按顺序排列
		 */
		public static boolean DEF_IS_ORDER = false;
		/**
		 * 默认密码替代符
		 */
		public static String DEF_SUBSTITUTE = "*";
	}
	/**
	 * input radio
	 */
	public static class InputRadio{
		/**
		 * 宽度
		 */
		public static int DEF_WIDTH = -3;
		/**
		 * 高度
		 */
		public static int DEF_HEIGHT = -3;
		/**
		 * breakmode
		 */
		public static TextEffectHandler.BreakMode DEF_BREAK_MODE = null;
	}

	/**
	 * input reset
	 */
	public static class InputReset{
	}
	/**
	 * input segment
	 */
	public static class InputSegment{
		/**
		 * 默认宽度
		 */
		public static int DEF_WIDTH = 180;
		/**
		 * 默认高度
		 */
		public static int DEF_HEIGHT = 30;
		/**
		 * 点击改变之后的背景颜色（选中）
		 */
		public static String[] DEF_ON_TINT_COLOR = {"#6ba7fc","#4188ec","#2662bf"};
		/**
		 * 点击改变之后的背景颜色（未选中）
		 */
		public static String[] DEF_OFF_TINT_COLOR = {"#dbdbdb","#e0e0e0","#fdfdfd"};
		/**
		 * 圆角半径
		 */
		public static int DEF_CORNER_RADIUS = 5;
		/**
		 * 边框颜色
		 */
		public static String DEF_BORDER_COLOR = "#696a69";
	}
	/**
	 * input submit
	 */
	public static class InputSubmit{
	}
	/**
	 * input switch
	 */
	public static class InputSwitch{
		/**
		 * 默认宽度
		 */
		public static int DEF_WIDTH = 120;
		/**
		 * 默认高度
		 */
		public static int DEF_HEIGHT = 30;
		/**
		 * 点击改变之后的背景颜色（选中）
		 */
		public static String[] DEF_ON_TINT_COLOR = {"#6c1cfe","#3989ef","#2260bb"};
		/**
		 * 点击改变之后的背景颜色（未选中）
		 */
		public static String[] DEF_OFF_TINT_COLOR = {"#fefefe","#f2f2f2","#b6b6b6"};
		/**
		 * 滑块颜色
		 */
		public static String[] DEF_THUMB_COLOR = {"#fefefe","#e3e3e3","#cfcfcf"};
		
		/**
		 * 边框颜色
		 */
		public static String DEF_BORDER_COLOR = "#696a69";
		/**
		 * 圆角半径
		 */
		public static int DEF_CORNER_RADIUS = 3;
	}

	/**
	 * input text
	 */
	public static class InputText{
		/**
		 * 宽度
		 */
		public static int DEF_WIDTH = 300;
		/**
		 * 高度
		 */
		public static int DEF_HEIGHT = 24;
		/**
		 * 背景色
		 */
		public static String DEF_BACKGROUND_COLOR = "#00ffffff";
		/**
		 * 清除按钮的模式
		 */
		public static PropertyImg.IMGMODE DEF_CLEAR_MODE = PropertyImg.IMGMODE.never;
		/**
		 * 左边的缩进
		 */
		public static int DEF_PADDING_LEFT = 0;
		/**
		 * 上方的缩进
		 */
		public static int DEF_PADDING_TOP = 0;
		/**
		 * 右边的缩进
		 */
		public static int DEF_PADDING_RIGHT = 0;
		/**
		 * 下方的缩进
		 */
		public static int DEF_PADDING_BOTTOM = 0;
	}
	/**
	 * label
	 */
	public static class Label{
		/**
		 * label宽度
		 */
		public static int DEF_WIDTH = -3;
		/**
		 * label高度
		 */
		public static int DEF_HEIGHT = -3;
		/**
		 * shadow color
		 */
		public static String DEF_SHADOW_COLOR = null;
		/**
		 * shadow X
		 */
		public static int DEF_SHADOW_OFFSET_X = 0;
		/**
		 * shadow Y
		 */
		public static int DEF_SHADOW_OFFSET_Y = -1;
		/**
		 * breakmode
		 */
		public static TextEffectHandler.BreakMode DEF_BREAK_MODE = null;
	
	}
	/**
	 * option
	 */
	public static class Option{
	}
	/**
	 * select
	 */
	public static class Select{
		/**
		 * select宽度
		 */
		public static int DEF_WIDTH = -3;
		/**
		 * select高度
		 */
		public static int DEF_HEIGHT = 30;
	}
	/**
	 * textarea
	 */
	public static class TextArea{
		/**
		 * Width -2 sets TextArea apart from most controls here, which default to -3. Only DivMap
		 * and DivWebView share -2.
		 */
		public static int DEF_WIDTH = -2;
		/**
		 * Unlike its width, the height default is a fixed positive value.
		 */
		public static int DEF_HEIGHT = 60;
		/**
		 * TextArea左边的缩进
		 */
		public static int DEF_PADDING_LEFT = 5;
		/**
		 * TextArea上方的缩进
		 */
		public static int DEF_PADDING_TOP = 5;
		/**
		 * TextArea右边的缩进
		 */
		public static int DEF_PADDING_RIGHT = 5;
		/**
		 * TextArea下方的缩进
		 */
		public static int DEF_PADDING_BOTTOM = 5;
	}
	/**
	 * table
	 */
	public static class Table{
		/**
		 * table宽度
		 */
		public static int DEF_WIDTH = -3;
		/**
		 * table高度
		 */
		public static int DEF_HEIGHT = -3;
	}
	/**
	 * td
	 */
	public static class Td{
		/**
		 * td宽度
		 */
		public static int DEF_WIDTH = -3;
		/**
		 * td高度
		 */
		public static int DEF_HEIGHT = -3;
		/**
		 * td左边的缩进
		 */
		public static int DEF_PADDING_LEFT = 0;
		/**
		 * td上方的缩进
		 */
		public static int DEF_PADDING_TOP = 0;
		/**
		 * td右边的缩进
		 */
		public static int DEF_PADDING_RIGHT = 0;
		/**
		 * td下方的缩进
		 */
		public static int DEF_PADDING_BOTTOM = 0;
		/**
		 * 上下行之间的间距
		 */
		public static int DEF_LINESPACING = 0;
		/**
		 * 左右列之间的间距
		 */
		public static int DEF_ROWSPACING = 0;
	}
	/**
	 * tr  行
	 */
	public static class Tr{
		/**
		 * tr 高度
		 */
		public static int DEF_HEIGHT = -3;
	}
	
	/**
	 * map对应的默认参数
	 */
	public static class DivMap{
		/**
		 * 宽度
		 */
		public static int DEF_WIDTH = -2;
		/**
		 * 高度
		 */
		public static int DEF_HEIGHT = -2;
	}
	
	/**
	 * WebView对应的默认参数
	 */
	public static class DivWebView{
		/**
		 * 宽度
		 */
		public static int DEF_WIDTH = -2;
		/**
		 * 高度
		 */
		public static int DEF_HEIGHT = -2;
	}
}
