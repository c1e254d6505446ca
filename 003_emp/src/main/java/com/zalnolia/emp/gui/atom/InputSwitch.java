package com.zalnolia.emp.gui.atom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import com.zalnolia.emp.ElementIndexer;
import com.zalnolia.emp.XmlInitializable;
import com.zalnolia.emp.PropertyCapable;
import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.dom.css.SwitchLayout;
import com.zalnolia.emp.gui.Brother;
import com.zalnolia.emp.gui.GUIPropertyAdjustment;
import com.zalnolia.emp.gui.GUIView;
import com.zalnolia.emp.gui.Property;
import com.zalnolia.emp.render.compose.RepositoryAdjustTask;
import com.zalnolia.emp.tool.ControlConfig;
import com.zalnolia.emp.tool.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class InputSwitch extends CompoundButton implements XmlInitializable,
		PropertyCapable, Brother, GUIPropertyAdjustment,GUIView,Property {
	// Corner radius of all parts of the switch
	private int cornerRadius = ControlConfig.InputSwitch.DEF_CORNER_RADIUS;

	private Paint paint = null;
	// Draw the thumb block
	private Drawable thumb = null;
	// Draw the left part of this switch
	private Drawable leftPart = null;
	// Draw the right part of this switch
	private Drawable rightPart = null;

	// The width of the thumb block
	private int thumbWidth = -1;
	// The x position of the thumb, from 0 to (width - thumbWidth)
	private float thumbPosition = -1;
	// The x coordinate of the finger touch down, this need for moving the thumb
	private float touchDownX = 0;
	// If the touch down time < 200ms , just consider the user want to click
	// rather than drag
	private double touchDownTime = 0;

	// Whether to draw the tip marks on the switch
	private boolean drawOriginTips = true;
	// Only respond to click , ignore drag
	private boolean onlyClick = false;
	// If true, the left and right parts move with the thumb instead of
	// being stretched
	private boolean forbidStretching = false;
	/**
	 * The view's element in dom tree
	 */
	public Element mElement;
	/**
	 * Whether the element has an onclick attribute, default false.
	 */
	protected boolean mHasOnClick = false;
	/**
	 * Whether this is the first switch of its group; false for the paired one
	 */
	protected boolean mSwitch = true;
	/**
	 * The paired switch dom elements those have the same name
	 */
	public List mElementList = null;

	protected SwitchLayout mSwitchLayout = null;

	private int width = 0;

	public InputSwitch(Context context) {
		super(context);

		this.setFocusable(false);
		this.setFocusableInTouchMode(false);
	}

	public void setDrawOriginTips(boolean drawOriginTips) {
		this.drawOriginTips = drawOriginTips;
		this.postInvalidate();
	}

	public void setOnlyClick(boolean onlyClick) {
		this.onlyClick = onlyClick;
		this.postInvalidate();
	}

	public void setForbidStretching(boolean forbidStretching) {
		this.forbidStretching = forbidStretching;
		this.postInvalidate();
	}

	/**
	 * Initiate the left part drawable in the switch
	 * 
	 * @param gradientColors
	 *            the fill color
	 * @param borderColor
	 *            the border color
	 * @return the left part drawable
	 */
	public Drawable initLeftPart(int[] gradientColors, int borderColor) {
		GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
				gradientColors);
		// The corner radii come in pairs for the top-left, top-right, bottom-right and bottom-left
		// corners, so only the left corners are rounded.
		drawable.setCornerRadii(new float[] { cornerRadius, cornerRadius, 0, 0,
				0, 0, cornerRadius, cornerRadius });
		drawable.setStroke(Utils.defaultToScreen(1), borderColor);
		return drawable;
	}

	/**
	 * Initiate the left part drawable in the switch by default configuration
	 * 
	 * @return the left part drawable
	 */
	public Drawable initLeftPart() {
		return initLeftPart(new int[] { 0xff6c1cfe, 0xff3989ef, 0xff2260bb },
				0xff696a69); // The fill color is blue, and the border color is
								// gray
	}

	/**
	 * Initiate the right part drawable in the switch
	 * 
	 * @param gradientColors
	 *            the fill color
	 * @param borderColor
	 *            the border color
	 * @return the right part drawable
	 */
	public Drawable initRightPart(int[] gradientColors, int borderColor) {
		GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
				gradientColors);
		// Only the top-right and bottom-right corners are rounded.
		drawable.setCornerRadii(new float[] { 0, 0, cornerRadius, cornerRadius,
				cornerRadius, cornerRadius, 0, 0 });
		drawable.setStroke(Utils.defaultToScreen(1), borderColor);
		return drawable;
	}

	/**
	 * Initiate the right part drawable in the switch by default configuration
	 * 
	 * @return the right part drawable
	 */
	public Drawable initRightPart() {
		return initRightPart(new int[] { 0xfffefefe, 0xfff2f2f2, 0xffB6B6B6 },
				0xff696a69); // The fill color is white, and the border color is
								// gray
	}
	
	/**
	 * Initiate the thumb drawable of the switch
	 * @param gradientColors
	 *            the fill color
	 * @param borderColor
	 *            the border color
	 * @return the thumb drawable
	 */
	public Drawable initBlock(int[] gradientColors, int borderColor) {
		GradientDrawable block = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
				gradientColors);
		block.setStroke(Utils.defaultToScreen(1), borderColor);
		block.setCornerRadius(cornerRadius);
		return block;
	}
	
	/**
	 * Initiate the thumb drawable in the switch by default configuration
	 * @return the thumb drawable
	 */
	public Drawable initBlock(){
		return initBlock(new int[] { 0xfffefefe, 0xffe3e3e3, 0xffcfcfcf },0xff696a69); // The block is slightly gray and border is darker
	}

	// //////////////////////////////////////////////////////////////////////
	// Override methods
	// //////////////////////////////////////////////////////////////////////
	@Override
	public void init(Element e) {
		mElement = e;
		
		if(mElement.hasAttribute("onclick")) {
			mHasOnClick = true;
		}

		// Get the previous sibling element
		Element pe = ElementIndexer.previousElementSibling(mElement);
		// If the previous switch is the same as this , this means this switch
		// is behind another , the we should use previous switch
		if (isPairedSwitch(pe)) {

			mSwitch = false;

			InputSwitch ps = (InputSwitch) pe.getUserData("user_data_view");
			mSwitchLayout = ps.mSwitchLayout;
			mElementList = ps.mElementList;

			// If the the previous switch is checked, then this shouldn't be
			// visible, or
			// set as checked, in this case the visibility is controlled by the
			// previous one
			if (pe.hasAttribute("checked") && ("checked".equalsIgnoreCase(pe.getAttribute("checked")) || "true".equalsIgnoreCase(pe.getAttribute("checked")))) {
				this.setChecked(false);
				this.setVisibility(View.GONE);
			} else {
				mElement.setAttribute("checked", "true");
			}
		} else {
			mSwitch = true;

			mElementList = new ArrayList(); 
			mElementList.add(mElement);

			Element ne = ElementIndexer.nextElementSibling(mElement);
			// If the next sibling is the same as this, add it to the group.
			// The SwitchLayout is built in either case.
			if (isPairedSwitch(ne)) {
				mElementList.add(ne);
				
				//为了使同组的元素使用同一个样式，在元素中添加class属性
				if(ne.hasAttribute("class")){
				    if (!mElement.hasAttribute("class")){
				    	mElement.setAttribute("extra_class", ne.getAttribute("class"));
				    }
					ne.setAttribute("no_class", ne.getAttribute("class"));
				}
				
				// 复制样式属性
				copyStyleAttributes(mElement, ne);
				copyStyleAttributes(ne, mElement);

			}

			mSwitchLayout = new SwitchLayout(mElementList,Utils.defaultToScreenPositive(ControlConfig.InputSwitch.DEF_WIDTH),Utils.defaultToScreenPositive(ControlConfig.InputSwitch.DEF_HEIGHT));
            
		}
		
		// Initiate the cornerRadius
		if (mElement.hasAttribute("cornerradius")) {
			// A non-numeric cornerradius throws NumberFormatException here.
			cornerRadius = Integer.parseInt(mElement
					.getAttribute("cornerradius"));
		}
		
		// Initiate the ontintcolor
		int[] ontintcolorArr = new int[ControlConfig.InputSwitch.DEF_ON_TINT_COLOR.length];
		for (int i=0;i<ControlConfig.InputSwitch.DEF_ON_TINT_COLOR.length;i++)
		{
			ontintcolorArr[i] = Utils.getColorFromStr(ControlConfig.InputSwitch.DEF_ON_TINT_COLOR[i]);
		}
		if (mElement.hasAttribute("ontintcolor")) {
			int fill = Utils.getColorFromStr(mElement.getAttribute("ontintcolor"));
			// A custom tint colour fills all three gradient stops, which gives a flat colour with
			// no gradient.
			ontintcolorArr = new int[]{fill,fill,fill};
		}

		// Initiate the offtintcolor
		int[] offtintcolorArr = new int[ControlConfig.InputSwitch.DEF_OFF_TINT_COLOR.length];
		for (int i=0;i<ControlConfig.InputSwitch.DEF_OFF_TINT_COLOR.length;i++)
		{
			offtintcolorArr[i] = Utils.getColorFromStr(ControlConfig.InputSwitch.DEF_OFF_TINT_COLOR[i]);
		}
		if (mElement.hasAttribute("offtintcolor")) {
			int fill = Utils.getColorFromStr(mElement.getAttribute("offtintcolor"));
			offtintcolorArr = new int[]{fill,fill,fill};
		}
		
		// Initiate the thumbtintcolor
		int[] thumbtintcolorArr = new int[ControlConfig.InputSwitch.DEF_THUMB_COLOR.length];
		for (int i=0;i<ControlConfig.InputSwitch.DEF_THUMB_COLOR.length;i++)
		{
			thumbtintcolorArr[i] = Utils.getColorFromStr(ControlConfig.InputSwitch.DEF_THUMB_COLOR[i]);
		}
		if (mElement.hasAttribute("thumbtintcolor")) {
			int fill = Utils.getColorFromStr(mElement.getAttribute("thumbtintcolor"));
			thumbtintcolorArr = new int[]{fill,fill,fill};
		}
		
		// Configure the drawables of the switch
		paint = this.getPaint();
		leftPart = initLeftPart(ontintcolorArr,Utils.getColorFromStr(ControlConfig.InputSwitch.DEF_BORDER_COLOR));
		rightPart = initRightPart(offtintcolorArr,Utils.getColorFromStr(ControlConfig.InputSwitch.DEF_BORDER_COLOR));
		thumb = initBlock(thumbtintcolorArr,Utils.getColorFromStr(ControlConfig.InputSwitch.DEF_BORDER_COLOR));
	}

	public void onBindElement(Element element) {

	}

	public Layout onBuildLayout() {
		return mSwitchLayout;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		width = w ;
		
		// Initiate this at here , for this control hasn't been drawn at the
		// beginning in some cases
		thumbWidth = thumb == null ? 0 : (int) (width / (2.5f));

		// Set the initial thumb position by the checked state
		if (thumbPosition == -1) {
			thumbPosition = mSwitch ? (width - thumbWidth) : 0;
		}
		// Otherwise keep the thumb at the right end unless it is at the left end
		else {
			// On a resize, a thumb that is not at 0 is snapped to the new right end, so it never
			// lands past the edge.
			if (thumbPosition != 0)
				thumbPosition = width - thumbWidth;
		}
	}

	@Override
	public void setVisibility(int visibility) {
		// When the visibility calling from the parent view is visible, means
		// all sibling elements need to change the visibility to visible, so the
		// previous view should be visible too.
		// But in this condition, if the current switch is not checked, then
		// its visibility should be gone, cause we only show checked one of the group.
		if (visibility == VISIBLE) {
			// Making the view VISIBLE only takes effect while it is checked, so a parent that
			// shows all its children never reveals the hidden half of a pair.
			if (this.isChecked())
				super.setVisibility(visibility);
		} else {
			super.setVisibility(visibility);
		}
	}

    @Override
    protected void onDraw(Canvas canvas) {
    	
		super.onDraw(canvas);

	    int boarderWidth = Utils.defaultToScreen(1);
		// Draw left part of the switch maybe some times and that
		// will be covered by the right part , this is understandable
		if (leftPart != null) {
			// The left part ends at the centre of the thumb. With forbidStretching it keeps the
			// full width and slides left, so it is not squeezed.
			int midPosition = (int) (thumbPosition + (thumbWidth >> 1));
			
			leftPart
					.setBounds(
							forbidStretching ? midPosition - width : 0,
							boarderWidth,
							midPosition,
							getHeight() - boarderWidth);
			leftPart.draw(canvas);
		}

		// Draw the white tip
		if (drawOriginTips) {
			paint.setColor(0xffffffff);
			paint.setStyle(Paint.Style.FILL);
			// The white tip bar is drawn (width - thumbWidth)/2 to the left of the thumb. Note
			// that >> binds more loosely than -, so the difference is shifted, not thumbWidth
			// alone.
			canvas.drawRect(thumbPosition
					- (width - thumbWidth >> 1) - (float)boarderWidth, getHeight() * 0.25f,
					thumbPosition - (width - thumbWidth >> 1) + (float)boarderWidth,
					getHeight() * 0.75f, paint);
		}

		// Draw the right part
		if (rightPart != null) {

			// The right part starts at the thumb centre and covers any overlap of the left part,
			// so it must be drawn after the left part.
			int midPosition = (int) (thumbPosition + (thumbWidth >> 1));
			
			rightPart.setBounds(
							midPosition,
							boarderWidth,
							forbidStretching ? midPosition + width : width,
							getHeight() - boarderWidth);
			rightPart.draw(canvas);
		}

		// Draw the circle tip
		if (drawOriginTips) {
			paint.setColor(0xff6d6d6d);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(boarderWidth);
			// The circle tip sits (width - thumbWidth)/2 to the right of the thumb's right rest
			// position and moves with the thumb.
			canvas.drawCircle(width - (width - thumbWidth >> 1) + thumbPosition,
					getHeight() >> 1, getHeight() >> 2, paint);
		}
		
		// Draw the thumb
		if(thumb!=null){
			// The thumb is drawn last so it lies over both parts and the tips.
			thumb.setBounds((int)thumbPosition, 0, (int)(thumbPosition+thumbWidth), getHeight());
			thumb.draw(canvas);
		}
    }

	
	   // 复制样式属性
    private void copyStyleAttributes(Element srcElement,Element desElement){
		if (srcElement.hasAttribute("ontintcolor")) {
			desElement.setAttribute("ontintcolor",srcElement.getAttribute("ontintcolor"));
		}
		if (srcElement.hasAttribute("offtintcolor")) {
			desElement.setAttribute("offtintcolor",srcElement.getAttribute("offtintcolor"));
		}
		if (srcElement.hasAttribute("thumbtintcolor")) {
			desElement.setAttribute("thumbtintcolor",srcElement.getAttribute("thumbtintcolor"));
		}
		if (srcElement.hasAttribute("cornerradius")) {
			desElement.setAttribute("cornerradius",srcElement.getAttribute("cornerradius"));
		}
  }
    
	private boolean isPairedSwitch(Element pe) {
		// Whether the element exists and is a switch input with the same name as this one
		return pe != null && pe.getNodeName().equals("input")
				&& pe.getAttribute("type").equals("switch")
				&& pe.hasAttribute("name")
				&& mElement.hasAttribute("name")
				&& mElement.getAttribute("name").equals(pe.getAttribute("name"));
	}

	@Override
	public CharSequence getText() {
		return null;
	}

	public String getValue() {
		return mElement.getAttribute("value");
	}

	private void setCheckedInGroup(boolean isChecked) {

		Element e;
		boolean curIsChecked;
		for (int i = 0; i < mElementList.size(); i++) {
			e = (Element) mElementList.get(i);
			// The element for this switch gets isChecked, and every other element in the group
			// gets the opposite value.
			curIsChecked = e.equals(mElement) ? isChecked : !isChecked;

			InputSwitch cis = ((InputSwitch) e.getUserData("user_data_view"));
			if (cis != null) {
				cis.setChecked(curIsChecked);
				cis.setVisibility(curIsChecked ? View.VISIBLE : View.GONE);
			}
		}
	}

	public void setEnabled(boolean enabled) {
		Element e;
		for (int i = 0; i < mElementList.size(); i++) {
			e = (Element) mElementList.get(i);

			InputSwitch cis = ((InputSwitch) e.getUserData("user_data_view"));
			// When a view does not exist yet, the enabled state is kept as the "enable" attribute
			// on the element.
			if (cis != null)
				cis.setEnabledSelf(enabled);
			else
				e.setAttribute("enable", String.valueOf(enabled));

		}
	}

	private void setEnabledSelf(boolean enabled) {
		super.setEnabled(enabled);
	}

	public boolean setPropertyByName(String propertyName, String value) {
		if ("checked".equals(propertyName)) {
          // Only a truthy value checks this switch in the group. Any other value changes nothing.
          if(("checked".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value))){
	        setCheckedInGroup(true);
	       }
		}
		return false;

	}

	public String getPropertyValue(String propertyName) {
		if (this.mElement == null)
			return null;
		if (Utils.isEmpty(propertyName))
			return null;
		if (propertyName.equals("checked")) {
			String ret = mElement.getAttribute(propertyName);
			// Only "true" or "checked" (case-sensitive) count as checked. A missing attribute
			// gives "false".
			return String.valueOf("true".equals(ret) || "checked".equals(ret));
		}
		return null;
	}

	public List getBrother() {
		return mElementList;
	}

	public boolean luaPropertyAdjustment(String propertyName, String value) {
		if (!Utils.isEmpty(propertyName)) {
			if("checked".equals(propertyName)){
			 // For a false value, the dom attribute is synced back from the current view state.
			 // For a true value, only this element is marked "true" in the group.
			 if (!("checked".equalsIgnoreCase(value) || "true"
					.equalsIgnoreCase(value))) {
				InputSwitch sis = ((InputSwitch) mElement
						.getUserData("user_data_view"));
				mElement.setAttribute("checked", String.valueOf(sis
						.isChecked()));
			   } else {

				List elementList = mElementList;
				Element e;
				for (int i = 0; i < elementList.size(); i++) {
					e = (Element) elementList.get(i);
					e.setAttribute("checked",
							String.valueOf(e.equals(mElement)));

				}
			  }
			}
		}
		return false;
	}
	
	private Map properties = null;
	
	/**
	 * Only the "checked" value is kept, so resetProperty can apply it again later.
	 */
	public void initProperty(String propertyName, String propertyValue){
		if (propertyName.equals("checked")){
			if (properties == null){
				properties = new HashMap();
			}
			properties.put(propertyName, propertyValue);
		}
	}
	public void resetProperty(){
		if (properties != null && properties.containsKey("checked")){
			setPropertyByName("checked", (String) properties.get("checked"));
		}
	}
	

	
	// //////////////////////////////////////////////////////////////////////
	// Override methods for interaction
	// //////////////////////////////////////////////////////////////////////

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled switch falls back to the default handling and never moves the thumb or
		// changes the group.
		if (!isEnabled())
			return super.onTouchEvent(event);
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			// The parent is stopped from intercepting, so a horizontal drag reaches the switch and
			// is not taken by a scrolling container.
			getParent().requestDisallowInterceptTouchEvent(true);
			touchDownX = event.getX();
			touchDownTime = new Date().getTime();
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			
			if (onlyClick)
				break;

			float deltaX = event.getX() - touchDownX;
			// If this is the Switch
			if (mSwitch) {
				// The drag is measured from the resting position. The first switch rests at the
				// right end (width - thumbWidth) and the paired one at 0, so both use the same
				// deltaX.
				thumbPosition = (width - thumbWidth) + deltaX;
			} else {
				thumbPosition = deltaX;
			}
			// Clamping keeps the thumb inside 0..(width - thumbWidth). If width is less than
			// thumbWidth, the min step wins.
			thumbPosition = Math.max(0, thumbPosition);
			thumbPosition = Math.min(thumbPosition, (width - thumbWidth));
			postInvalidate();
			break;
		}

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			// Interception is handed back to the parent on both UP and CANCEL. CANCEL is also
			// treated as a release, so it can toggle the state.
			getParent().requestDisallowInterceptTouchEvent(false);
			double deltaTime = new Date().getTime() - touchDownTime;

			boolean checkStateChanged = false;
			// The state changes when the thumb passed the middle or on a
			// quick click; the thumb then returns to its resting position
			if (mSwitch) {
                // Releasing after a quick tap (under 200 ms) always counts as a toggle. Otherwise
                // the thumb centre must pass the middle. With a width of 100 and a thumbWidth of
                // 40, the first switch rests at 60, so its centre sits at 80. It toggles once the
                // centre falls below 50, which is a thumbPosition under 30.
                checkStateChanged = ((thumbPosition + (thumbWidth >> 1) < (width >> 1)) || (deltaTime < 200));
				thumbPosition = (width - thumbWidth);
			} else {
				// This is the mirror case for the paired switch, which rests at 0 with its centre
				// at 20. It toggles once the centre passes 50, which is a thumbPosition over 30.
				checkStateChanged = ((thumbPosition + (thumbWidth >> 1) > (width >> 1)) || (deltaTime < 200));
				thumbPosition = 0;
			}

			if (checkStateChanged) {
				// The switch that was touched is unchecked and hidden, and every other element in
				// the group is checked and shown. A toggle therefore always hands the visible
				// state to the partner switch.
				setCheckedInGroup(false);

				// The dom "checked" attributes are rewritten as a layout repository task. Every
				// element except this one becomes "true", which matches the view states set just
				// above.
				mSwitchLayout.adjustRepository(new RepositoryAdjustTask() {
					@Override
					public void adjust() {
						// we do not known which element is the one which
						// set checked=false
						// so we should set every element's checked
						// attribute
						Element e;
						for (int i = 0; i < mElementList.size(); i++) {
							e = (Element) mElementList.get(i);
							e.setAttribute("checked",
									String.valueOf(!e.equals(mElement)));
						}
					}
				});

				// Trigger onclick event for all other elements those has it.
				Element e;
				// The onclick of the newly shown partner is fired, not this switch's own. Elements
				// whose view has not been created are skipped.
				for (int i = 0; i < mElementList.size(); i++) {
					e = (Element) mElementList.get(i);

					boolean notSelf = !e.equals(mElement);
					if (notSelf
							&& (e.hasAttribute("onclick") || e
									.getUserData("onclick") != null)) {
						InputSwitch s = (InputSwitch) e
								.getUserData("user_data_view");
						if (s != null) {
							// performClick toggles a compound button, so the partner is
							// pre-set to unchecked and the click checks it again.
							s.setChecked(false);
							s.performClick();
						}
					}
				}
			}

			touchDownX = 0;

			this.postInvalidate();
			break;
		}

		default:
			break;
		}
		return true;
	}
}
