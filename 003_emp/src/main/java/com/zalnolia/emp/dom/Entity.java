/*
 * Central table of the string keys that the parser and renderer compare against: tag names, input
 * type values, attribute names, style property names and their values, user-data keys, and event
 * and listener names. Every member is a public static final String built from literals or from
 * other constants, so each is a compile-time constant. Many names share the same text, for example
 * "style", "hidden", "left", "center" and "border". A key can therefore be told apart only by
 * where it is used, such as the tag name versus the attribute name, or the property versus the
 * value. The _active and _inactive keys are made by adding a suffix to a base property name.
 */
package com.zalnolia.emp.dom;

/**
 * 解析数据流关键字描述及值域
 * 
 *
 */
public class Entity {

	/**
	 * Tag text for the root node, separate from head and body.
	 */
	public static final String NODE_ROOT = "content";

	/*
	 * 解析Head及其分支样式
	 */
	public static final String NODE_HEAD = "head";

	/**
	 * Same text as NODE_ATTRIBUTE_STYLE; one matches the tag name, the other the attribute name,
	 * and a comparison cannot tell them apart by value.
	 */
	public static final String NODE_STYLE = "style";
	/**
	 * 解析JS及其分支
	 */
	public static final String NODE_LINK = "link";

	/**
	 * Matched as a tag name, while NODE_LINK entries carrying the text/css value name style
	 * sheets.
	 */
	public static final String NODE_SCRIPT = "script";
	//css的类型text
	public static final String NODE_VALUE_LINK_CSS = "text/css";
	/**
	 * 解析Body
	 */
	public static final String NODE_BODY = "body";


	/*
	 * 解析window 和form
	 */
	public static final String NODE_FORM = "form";
	/**
	 * LLV
	 */
	public static final String NODE_LLV = "llv";

	/**
	 * 解析label
	 */
	public static final String NODE_LABEL = "label";

	//对于lable里面还有几个默认的元素
	/**
	 * 链接html 等于link跳转
	 */
	public static final String NODE_A = "a";
	/**
	 * 加粗
	 */
	public static final String NODE_B = "b";

	/**
	 * Tag-name comparisons are exact, so "STRONG" in markup would not equal this constant.
	 */
	public static final String NODE_STRONG = "strong";

	/**
	 * 字体的倾斜
	 */
	public static final String NODE_I = "i";

	public static final String NODE_EM = "em";

	/*
	 * 解析textarea
	 */
	public static final String NODE_TEXT_AREA = "textarea";
	
	/**
     * img
     */
    public static final String NODE_IMG = "img";
    
    /**
     * br
     */
    public static final String NODE_BR = "br";
	
	/*
	 * Select option
	 */
	public static final String NODE_SELECT = "select";
	
	/**
	 * Option tags sit inside select; NODE_ATTRIBUTE_SELECTED marks the chosen one.
	 */
	public static final String NODE_OPTION = "option";
	
	public static final String NODE_UL = "ul";
	
	public static final String NODE_LI = "li";
	
	/*
	 * group
	 */
	public static final String NODE_GROUP = "group";
	
	/*
	 * RichText 占位符 
	 */
	public static final String NODE_RICHTEXT = "richtext";
	
	/*
	 * div
	 */
	public static final String NODE_DIV = "div";
	
	/*
	 * iframe
	 */
	public static final String NODE_TYPE_WEBVIEW = "webview";
	/*
	 * map
	 */
	public static final String NODE_TYPE_MAP = "map";
	/*
	 * table
	 */
	public static final String NODE_TABLE= "table";
	
	/**
	 * Uses the NODE_TYPE_ prefix but is declared among the table tags; code must use the name as
	 * it stands.
	 */
	public static final String NODE_TYPE_SCROLLTABLE="scrolltable";
	
	public static final String NODE_TR = "tr";
	
	public static final String NODE_TD = "td";
	
	public static final String NODE_TH = "th";
	
	
	
	/*
	 * input type 值
	 */
	public static final String NODE_INPUT = "input";
	/**
	 * Values compared with the type attribute (NODE_ATTRIBUTE_TYPE) of an input; NODE_TYPE_TEXT
	 * has the same text as NODE_ATTRIBUTE_TEXT, so "text" is both a type value and an attribute
	 * name.
	 */
	public static final String NODE_TYPE_TEXT = "text";
	public static final String NODE_TYPE_PASSWORD = "password";
	public static final String NODE_TYPE_BUTTON = "button";
	public static final String NODE_TYPE_RESET = "reset";
	public static final String NODE_TYPE_SUBMIT = "submit";
	public static final String NODE_TYPE_RADIO = "radio";
	public static final String NODE_TYPE_CHECKBOX = "checkbox";
	/**
	 * 分段button
	 */
	public static final String NODE_TYPE_SEGMENT = "segment";
	
	public static final String NODE_TYPE_SWITCH = "switch";
	
	/**
	 * Same text as NODE_VALUE_HIDDEN used for visibility; which one applies depends on whether the
	 * string is read as an input type or as a style value.
	 */
	public static final String NODE_TYPE_HIDDEN = "hidden";
	
	public static final String NODE_TYPE_ELEVATOR = "elevator";
	
	/*
	 * input html 节点值
	 */
	public static final String NODE_ATTRIBUTE_ID = "id";
	/**
	 * The attribute EMPDocument.getElementsByNameAttribute compares exactly against its argument.
	 */
	public static final String NODE_ATTRIBUTE_NAME = "name";
	public static final String NODE_ATTRIBUTE_TYPE = "type";
	/**
	 * Lowercase attribute key, distinct from the DOM tag name that NODE_ constants like NODE_DIV
	 * are compared with.
	 */
	public static final String NODE_ATTRIBUTE_TAGNAME = "tagname";
	public static final String NODE_ATTRIBUTE_CLASS = "class";
	public static final String NODE_ATTRIBUTE_STYLE = "style";

	public static final String NODE_ATTRIBUTE_FOCUS = "focus";
    /**
     * These four names are what EMPDocument.getElementsWithEventHandler checks and what its set
     * and clear handler methods pass to SharedInstance; matching is case-sensitive, so an
     * attribute written "onClick" would not be found.
     */
    public static final String NODE_ATTRIBUTE_ONCLICK = "onclick";
    public static final String NODE_ATTRIBUTE_ONFOCUS = "onfocus";
    public static final String NODE_ATTRIBUTE_ONBLUR = "onblur";
    public static final String NODE_ATTRIBUTE_ONCHANGE = "onchange";
	//在form中使用的
	public static final String NODE_ATTRIBUTE_ACTION = "action";
	/**
	 * Form navigation attributes, read like action as plain attribute text.
	 */
	public static final String NODE_ATTRIBUTE_PREURL = "preurl";
	public static final String NODE_ATTRIBUTE_NEXTURL = "nexturl";
	public static final String NODE_ATTRIBUTE_SRC = "src";
	public static final String NODE_ATTRIBUTE_HREF = "href";
	/**
	 * 分段控件继续使用的标签值
	 */
	public static final String NODE_ATTRIBUTE_TEXT = "text";
	
	/**
	 * Generic value attribute; hold and checked are separate keys and do not share its text.
	 */
	public static final String NODE_ATTRIBUTE_VALUE = "value";
	public static final String NODE_ATTRIBUTE_HOLD = "hold";
	public static final String NODE_ATTRIBUTE_CHECKED = "checked";
	//option中有的
	public static final String NODE_ATTRIBUTE_SELECTED = "selected";
	// input password类型特有属性
	public static final String NODE_ATTRIBUTE_ENCRYPT_MODE = "encryptmode";
	/**
	 * The lowercase keys here and their camelCase twins below name the same three password
	 * attributes; string comparison is case-sensitive, so code accepting both spellings must test
	 * both constants.
	 */
	public static final String NODE_ATTRIBUTE_SHOW_FORMAT = "showformat";
	public static final String NODE_ATTRIBUTE_VALUE_FORMAT = "valueformat";
	//key 写成大小写的情况
	public static final String NODE_ATTRIBUTE_ENCRYPT_MODE_UPPERCASE = "encryptMode";
	/**
	 * "showFormat" differs from "showformat" only in case; equals treats them as different keys.
	 */
	public static final String NODE_ATTRIBUTE_SHOW_FORMAT_UPPERCASE = "showFormat";
	public static final String NODE_ATTRIBUTE_VALUE_FORMAT_UPPERCASE = "valueFormat";
	
	/**
	 * form
	 */
	public static final String NODE_ATTRIBUTE_SELECTED_TYPE = "selectedtype";
	/**
	 * The spellings minleng and maxleng are the exact attribute text; a caller writing "minlength"
	 * would not match.
	 */
	public static final String NODE_ATTRIBUTE_MINLENG = "minleng";
	public static final String NODE_ATTRIBUTE_MAXLENG = "maxleng";
	/**
	 * 分段控件边框
	 */
	public static final String NODE_ATTRIBUTE_BORDER = "border";
	/**
	 * 标签值 分隔符
	 */
	public static final String NODE_ATTRIBUTE_SEPARATOR = "separator";
	
	/**
	 * Attribute names only; their values are text such as NODE_VALUE_TRUE or NODE_VALUE_FALSE.
	 */
	public static final String NODE_ATTRIBUTE_ENABLE = "enable";
	public static final String NODE_ATTRIBUTE_HIDE = "hide";
	//布局用的
	public static final String NODE_ATTRIBUTE_ZINDEX = "zindex";
	public static final String NODE_ATTRIBUTE_PERCENT = "percent";
	public static final String NODE_ATTRIBUTE_XPOINT = "xpoint";
	public static final String NODE_ATTRIBUTE_COLS = "cols";
	public static final String NODE_ATTRIBUTE_ROWS = "rows";
	
	public static final String NODE_ATTRIBUTE_REF = "ref";
	public static final String NODE_ATTRIBUTE_GLOBAL = "global";
	
	/**
	 * Boolean attribute values are held as text, so a flag is compared with these strings and
	 * "TRUE" would not equal NODE_VALUE_TRUE.
	 */
	public static final String NODE_VALUE_TRUE = "true";
	public static final String NODE_VALUE_FALSE = "false";
	
	
	//style的属性值
	//style中长宽获取,所有都通用的属性
	public static final String NODE_ATTRIBUTE_WIDTH = "width";
	/**
	 * Width and height keys shared by all elements, as the comment above notes.
	 */
	public static final String NODE_ATTRIBUTE_HEIGHT = "height";
	
	/**
	 * "left", "right", "top" and "bottom" also appear as align and valign values, so "left" is a
	 * position key in one place and an alignment value in another.
	 */
	public static final String NODE_ATTRIBUTE_LEFT = "left";
	public static final String NODE_ATTRIBUTE_RIGHT = "right";
	public static final String NODE_ATTRIBUTE_TOP = "top";
	public static final String NODE_ATTRIBUTE_BOTTOM = "bottom";
	
	/**
	 * 外边距Margin
	 */
	public static final String NODE_STYLE_MARGIN_TOP="margin-top";
	/**
	 * 内边距Padding
	 */
	public static final String NODE_STYLE_PADDINGLEFT="padding-left";
	/**
	 * Each padding side has its own key; there is no combined padding key in this table.
	 */
	public static final String NODE_STYLE_PADDINGTOP="padding-top";
	public static final String NODE_STYLE_PADDINGRIGHT="padding-right";
	public static final String NODE_STYLE_PADDINGBOTTOM="padding-bottom";
	/**
	 * 行间距/列间距
	 */
	public static final String NODE_STYLE_LINESPACING="line-spacing";
	/**
	 * Line and row spacing are separate keys with distinct text.
	 */
	public static final String NODE_STYLE_ROWSPACING="row-spacing";
	//CLASS 定位属性
	public static final String NODE_STYLE_POSITION = "position";
	/**
	 * Values for NODE_STYLE_POSITION; "toplevel" is one word with no separator.
	 */
	public static final String NODE_VALUE_FIXED = "fixed";
	public static final String NODE_VALUE_STATIC = "static";
	public static final String NODE_VALUE_TOPLEVEL = "toplevel";
	/**
	 * Named NODE_STYLE_ but used as a value beside NODE_VALUE_INLINE, not as a property name.
	 */
	public static final String NODE_STYLE_INLINE_BLOCK = "inline-block";
	public static final String NODE_VALUE_INLINE = "inline";
	//布局 align-left; align_center; align_right;
	//align-top;align_middle;align_bottom;
	public static final String NODE_ATTRIBUTE_ALIGN = "align";
	/**
	 * Horizontal and vertical alignment have separate keys, with the values declared just below.
	 */
	public static final String NODE_ATTRIBUTE_VALIGN = "valign";
	public static final String NODE_VALUE_ALIGN_LEFT = "left";
	public static final String NODE_VALUE_ALIGN_RIGHT = "right";
	/**
	 * Same text as NODE_ATTRIBUTE_CENTER and NODE_STYLE_ALIGN_CENTER; any of the three compares
	 * equal to "center".
	 */
	public static final String NODE_VALUE_ALIGN_CENTER = "center";
	public static final String NODE_VALUE_VALIGN_TOP = "top";
	public static final String NODE_VALUE_VALIGN_MIDDLE = "middle";
	public static final String NODE_VALUE_VALIGN_BOTTOM = "bottom";
	//显示
	public static final String NODE_STYLE_DISPLAY = "display";
	/**
	 * display pairs with none and block and visibility with visible and hidden, as in CSS;
	 * NODE_STYLE_VISIBILITY_DISPLAY at the end is a separate, combined key.
	 */
	public static final String NODE_STYLE_VISIBILITY = "visibility";
	public static final String NODE_VALUE_NONE = "none";
	public static final String NODE_VALUE_BLOCK = "block";
	public static final String NODE_VALUE_VISIBLE = "visible";
	public static final String NODE_VALUE_HIDDEN = "hidden";
	//text Style
	public static final String NODE_ATTRIBUTE_FONT_COLOR = "color";
	/**
	 * Font keys use CSS property text, while the color key above is plain "color" despite its
	 * FONT_ name.
	 */
	public static final String NODE_ATTRIBUTE_FONT_SIZE = "font-size";
	public static final String NODE_ATTRIBUTE_FONT_WEIGHT = "font-weight";
	public static final String NODE_ATTRIBUTE_FONT_STYLE = "font-style";
	/**
	 * Horizontal text alignment; vertical text alignment uses the separate text-valign key below.
	 */
	public static final String NODE_ATTRIBUTE_FONT_ALIGN = "text-align";
	/**
	 * jshel图层动画属性
	 */
	public static final String NODE_STYLE_ALPHA = "alpha";
	/**
	 * Separate from NODE_STYLE_ALPHA, so an alpha used for animation and a static alpha are stored
	 * under different keys.
	 */
	public static final String NODE_STYLE_ANIMATION_ALPHA ="animation-alpha";
	/**
	 * 垂直对齐
	 */
	public static final String NODE_ATTRIBUTE_FONT_VALIGN = "text-valign";
	/**
	 * Font weight and style values; NODE_STYLE_FONT_BOLD and NODE_STYLE_NORMAL further down have
	 * the same text.
	 */
	public static final String NODE_VALUE_FONT_BOLD = "bold";
	public static final String NODE_VALUE_FONT_ITALIC = "italic";
	public static final String NODE_VALUE_FONT_NORMAL = "normal";
	/**
	 * Line count and line break mode keys; the break mode takes the NODE_VALUE_BREAK_ values
	 * below.
	 */
	public static final String NODE_ATTRIBUTE_FONT_LINE_NUMBER = "numlines";
    public static final String NODE_ATTRIBUTE_FONT_LINE_BREAKMODE = "linebreakmode";
    /**
     * Same text as NODE_ATTRIBUTE_IMG_LOOP; a text loop and an image loop share the key "loop".
     */
    public static final String NODE_ATTRIBUTE_FONT_LOOP = "loop";
    public static final String NODE_ATTRIBUTE_FONT_LOOP_VELOCITY = "velocity";
    public static final String NODE_ATTRIBUTE_FONT_SHADOW_COLOR = "shadowcolor";
    public static final String NODE_ATTRIBUTE_FONT_SHADOW_OFFSET = "shadowoffset";
    public static final String NODE_ATTRIBUTE_FONT_ADJUSTS_SIZE = "adjustsfontsize";
    public static final String NODE_ATTRIBUTE_FONT_MIN_SIZE = "minfontsize";
    
    /**
     * "head" equals the NODE_HEAD tag text, "middle" the valign value and "none" NODE_VALUE_NONE,
     * so only the key they sit under gives their meaning.
     */
    public static final String NODE_VALUE_BREAK_HEAD = "head";
    public static final String NODE_VALUE_BREAK_TAIL = "tail";
    public static final String NODE_VALUE_BREAK_MIDDLE = "middle";
    public static final String NODE_VALUE_BREAK_NONE = "none";
    
    //button
    public static final String NODE_ATTRIBUTE_BUTTON_DELAY = "delay";
    /**
     * img
     */
    public static final String NODE_ATTRIBUTE_IMG_LOADING = "loading";
    public static final String NODE_ATTRIBUTE_IMG_FAILED = "failed";
    /**
     * Shares "loop" with NODE_ATTRIBUTE_FONT_LOOP.
     */
    public static final String NODE_ATTRIBUTE_IMG_LOOP = "loop";
    // 是否自动播放
    public static final String NODE_ATTRIBUTE_IMG_AUTO_PLAY = "autoplay";
    public static final String NODE_ATTRIBUTE_IMG_IS_TAP = "istap";
    
    //text
    public static final String NODE_ATTRIBUTE_TEXT_CLEAR_MODE = "clearmode";
    /**
     * Return key type and return key action are two separate attributes of text inputs.
     */
    public static final String NODE_ATTRIBUTE_TEXT_RETURN_KEY_TYPE = "returnkeytype";
    public static final String NODE_ATTRIBUTE_TEXT_RETURN_KEY_ACTION = "returnkeyaction";
    
    //PASSWORD
    public static final String NODE_ATTRIBUTE_PASSWORD_SUBSTITUTE = "substitute";
    /**
     * Password inputs read these beside the encryption and format keys declared above.
     */
    public static final String NODE_ATTRIBUTE_PASSWORD_IS_ORDER = "isorder";
    
  //IMAGE
    public static final String NODE_ATTRIBUTE_IMAGE_LEFT = "leftimg";
    /**
     * Left and right images each have their own image, position and mode keys.
     */
    public static final String NODE_ATTRIBUTE_IMAGE_RIGHT = "rightimg";
    public static final String NODE_ATTRIBUTE_IMAGE_LEFTPOS = "leftimgpos";
    public static final String NODE_ATTRIBUTE_IMAGE_RIGHTPOS = "rightimgpos";
    public static final String NODE_ATTRIBUTE_IMAGE_LEFT_MODE = "leftimgmode";
    public static final String NODE_ATTRIBUTE_IMAGE_RIGHT_MODE = "rightimgmode";
    public static final String NODE_ATTRIBUTE_TITLE_IMG = "titleimg";
    
    
    /*
     * Switch开关
     */
    public static final String NODE_ATTRIBUTE_ON_TINT_COLOR = "ontintcolor";
    
    /**
     * Switch colors are keyed per state: on, off and thumb.
     */
    public static final String NODE_ATTRIBUTE_OFF_TINT_COLOR = "offtintcolor";
    
    public static final String NODE_ATTRIBUTE_THUMB_TINT_COLOR = "thumbtintcolor";
    
    
    /*
     * 圆角矩形
     */
    public static final String NODE_ATTRIBUTE_CORNER_RADIUS = "cornerradius";
    /*
     * iframe link url 的跳转
     */
    public static final String NODE_ATTRIBUTE_URL = "url";
    
    /*
     * webView离线存储
     */
    public static final String NODE_ATTRIBUTE_GOOFFLINE = "gooffline";
    
    /**
     * 用于table及scroll移动超过距离，转为scroll。
     */
    public static final String NODE_ATTRIBUTE_MINSCROLLLIMIT = "minscrolllimit";
    
    /**
     * 背景
     */
    public static final String NODE_ATTRIBUTE_BACKGROUND_IMAGE = "background-image";
    /**
     * Background color and image also serve as bases for the _active and _inactive keys below.
     */
    public static final String NODE_ATTRIBUTE_BACKGROUND_COLOR = "background-color";
    public static final String NODE_STYLE_FILTER = "filter";
    /**
     * Same text as NODE_ATTRIBUTE_BORDER declared for segmented controls.
     */
    public static final String NODE_STYLE_BORDER = "border";
    public static final String NODE_STYLE_BORDER_RADIUS = "border-radius";
    /*
     * 点击时的属性"_active"
     */
    public static final String ACTIVE = "_active";
    /**
     * The font keys add the suffix to the literals "color" and "font-size" rather than to the
     * constants, so changing NODE_ATTRIBUTE_FONT_COLOR would not change "color_active". By
     * contrast, NODE_ATTRIBUTE_BACKGROUND_COLOR_ACTIVE is built as "background-color" + "_active"
     * and follows its base constant.
     */
    public static final String NODE_ATTRIBUTE_FONT_COLOR_ACTIVE = "color" + ACTIVE;
    public static final String NODE_ATTRIBUTE_FONT_SIZE_ACTIVE = "font-size" + ACTIVE;
    public static final String NODE_ATTRIBUTE_BACKGROUND_COLOR_ACTIVE = NODE_ATTRIBUTE_BACKGROUND_COLOR + ACTIVE;
    public static final String NODE_ATTRIBUTE_BACKGROUND_IMAGE_ACTIVE = NODE_ATTRIBUTE_BACKGROUND_IMAGE + ACTIVE;
    
    /*
     * 非点击时的属性 ”_inactive“
     */
    public static final String INACTIVE = "_inactive";
    /**
     * Built the same way with the _inactive suffix, for example "font-size" + "_inactive" gives
     * "font-size_inactive".
     */
    public static final String NODE_ATTRIBUTE_FONT_COLOR_INACTIVE = "color" + INACTIVE;
    public static final String NODE_ATTRIBUTE_FONT_SIZE_INACTIVE = "font-size" + INACTIVE;
    public static final String NODE_ATTRIBUTE_BACKGROUND_COLOR_INACTIVE = NODE_ATTRIBUTE_BACKGROUND_COLOR + INACTIVE;
    public static final String NODE_ATTRIBUTE_BACKGROUND_IMAGE_INACTIVE = NODE_ATTRIBUTE_BACKGROUND_IMAGE + INACTIVE;
    
    /**
     * 标记Element数据已被销毁
     */
    public static final String NODE_USER_REMOVE = "user_data_removeChild";
    /**
     * Unlike the markup keys above, these all begin with user_data_, so none of them shares text
     * with a tag, attribute or style name in this table.
     */
    public static final String NODE_USER_CLEAR = "user_data_clear";
    public static final String NODE_USER_VIEW = "user_data_view";
    public static final String NODE_USER_STYLE = "user_data_style";
    public static final String NODE_USER_LOADING = "user_data_loading";
    public static final String NODE_USER_ANIMATION = "user_data_animation";
    public static final String NODE_USER_PAGE_ID="user_data_page_id";
    public static final String NODE_USER_ELEMENT_INDEX="user_data_element_index";
    /**
     * 在tableView上添加用于存放缩放比例的key
     */
    public static final String VIEW_SCALE = "view_scale";
    //maskTable上alpha 值
    public static final String VIEW_ALPHA = "view_alpha";
    
    public static final String XML_SPECIAL_CHAR = "***###";
    
    /**
     * jshel 事件
     */
    public static final String EMP_ATTRIBUTE_TOUCH_START 		="touchstart";
    /**
     * Each touch attribute has the same text as its EMP_VALUE_ counterpart, so a key and its value
     * compare equal.
     */
    public static final String EMP_ATTRIBUTE_TOUCH_END			="touchend";
    public static final String EMP_ATTRIBUTE_TOUCH_MOVE 		="touchmove";
    public static final String EMP_ATTRIBUTE_TOUCH_CANCEL 		="touchcancel";
    
    public static final String EMP_VALUE_TOUCH_START			="touchstart";
    public static final String EMP_VALUE_TOUCH_END				="touchend";
    public static final String EMP_VALUE_TOUCH_MOVE				="touchmove";
    public static final String EMP_VALUE_TOUCH_CANCEL 			="touchcancel";
    /**
     * 注册的监听
     */
    public static final String EMP_TOUCH_EVENT_LISTENER				= "toucheventlistener";
    /**
     * Listener registration names, distinct from the touch event names.
     */
    public static final String EMP_GESTURE_ROTATE_LISTENER			= "gesturerotate";
    public static final String EMP_GESTURE_LISTENER					= "gesturelistener";
    /**
     * 对齐样式
     */
    public static final String EMP_STYLE_ALIGN 						= "emp_align";
    /**
     * The emp_ prefix keeps these apart from the plain align and valign keys.
     */
    public static final String EMP_STYLE_VALIGN						= "emp_valign";
    
    
    
    /**
     * Two class-related keys with the text no_class and extra_class.
     */
    public static final String EMP_ATTRIBUTE_NO_CLASS = "no_class";
    public static final String EMP_ATTRIBUTE_EXTRA_CLASS = "extra_class";
    
    //--------------------------------------------------------
    /**
     *align值center
     */
    public static final String NODE_ATTRIBUTE_CENTER = "center";
    /**
     * Style中
     * align_center居中
     */
    public static final String NODE_STYLE_ALIGN_CENTER = "center";
    /**
     * align_right; 靠右 或 置底
     */
    public static final String NODE_STYLE_ALIGN_RIGHT = "right";
    /**
     * 靠左，置先。
     */
    public static final String NODE_STYLE_ALIGN_LEFT = "left";
    /**
     * 靠上
     */
    public static final String NODE_STYLE_VALIGN_TOP = "top";
    /**
     * Same text as NODE_VALUE_VALIGN_MIDDLE and NODE_VALUE_VALIGN_BOTTOM.
     */
    public static final String NODE_STYLE_VALIGN_MIDDLE = "middle";
    public static final String NODE_STYLE_VALIGN_BOTTOM = "bottom";
    /**
     * 字体加粗
     */
    public static final String NODE_STYLE_FONT_BOLD = "bold";
    /**
     * Text
     * 字体正常
     */
    public static final String NODE_STYLE_NORMAL = "normal";
    
    
    /**
     * A single key joining the visibility and display property names with a hyphen.
     */
    public static final String NODE_STYLE_VISIBILITY_DISPLAY = "visibility-display";

}
