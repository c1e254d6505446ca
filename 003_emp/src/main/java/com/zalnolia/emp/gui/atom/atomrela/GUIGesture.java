/*
 * Turns raw touch events on a Lua-bound view into gesture callbacks: pinch, drag, swipe, tap and
 * long press, each tied to a bit in enabledFlags and to a Lua callback id. registerCallback sets
 * the bit and posts the creation of a scale or tap detector. handleTouch feeds every event to
 * those detectors and also tracks drag deltas and fling velocity itself. interceptTouch tells a
 * parent when a move has gone far enough to take over. Drag deltas pass through a queue drained by
 * a 10 ms timer, and each callback runs on a new thread through EMPLua.callback.
 */
package com.zalnolia.emp.gui.atom.atomrela;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.zalnolia.emp.TouchHandler;
import com.zalnolia.emp.lua.EMPLua;
import com.zalnolia.emp.lua.LuaMetatable;
import com.zalnolia.emp.lua.java.CLEntity;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.Utils;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.w3c.dom.Element;

/**
 * 
 * 
 * @fileName GUIGesture.java
 * 
 * @description 手势模块
 */
public class GUIGesture {

	/**
	 * Gesture bits, per the comments below: 1 scale, 2 drag, 4 swipe, 16 tap, 32 long press; set
	 * by registerCallback and never cleared in this class.
	 */
	private int enabledFlags = 0;//手势拦截标示符
	/**
	 * -1 marks that no down is recorded; recordDown fills these only when they are -1, and up or
	 * cancel resets them.
	 */
	private float lastX = -1;//最近一次down的位置
	private float lastY = -1;
	private int touchSlop = 0;//最小滚动
	private int minFlingVelocity;//最小滑动速度
	private int maxFlingVelocity;//最大滑动速度
	private MotionEvent downEvent = null;//标记按下事件
	private boolean handled = false;//是否处理事件
	private VelocityTracker velocityTracker;//滑动时速度
	//记录手势事件的回调函数标示
	private HashMap callbackIds = new HashMap();
	//当前窗口上下文
	private Context context = null;
	//当前窗口元表
	private LuaMetatable metatable = null;
	private View view = null;
	private EMPLua lua = null;
	private boolean dragging = false;//标记拖拽事件中
	
	/** 拖拽事件 **/
	private Timer sendTimer = null;
	/**
	 * Holds drag deltas as int[]{dx, dy}, added on the touch thread and polled by the timer
	 * thread; it exists only between a drag's down and the following up or cancel.
	 */
	private ConcurrentLinkedQueue pendingMoves = null;
	/** 缩放手势监听器 **/
	private ScaleGestureDetector scaleDetector = null;
	/** 单，双击，长按 **/
	private GestureDetector gestureDetector = null;
	
	/**
	 * 构造函数
	 * @param metatable
	 */
	public GUIGesture(LuaMetatable metatable) {
		//初始化对象为当前Metatable
		this.metatable = metatable;
		this.lua = this.metatable.getEMPRender().getEMPLua();
		//view对象，设置属性
		this.view = this.metatable.getView();
		this.context = view.getContext();
		// A TouchHandler is attached only if none is stored under "toucheventlistener" on the
		// element, so a second GUIGesture for the same element adds no second listener.
		this.metatable.post(new Runnable() {
			public void run() {
				view.setEnabled(true);
				view.setLongClickable(true);
				Element e = metatable.getElement();
				EMPRender render = metatable.getEMPRender();
				TouchHandler handler = (TouchHandler) e.getUserData("toucheventlistener");
				if (handler == null) {
					TouchHandler h = new TouchHandler(render ,e ,view);
					e.setUserData("toucheventlistener", h, null);
					view.setOnTouchListener(h);
				}
			}
		});
		//设置最小滚动、最小滑动速度、最大滑动速度
		ViewConfiguration vc = ViewConfiguration.get(this.context);
		this.touchSlop = vc.getScaledTouchSlop();
		this.minFlingVelocity = vc.getScaledMinimumFlingVelocity();
		this.maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
	}
	
	/**
	 * 分发处理
	 * @param view
	 * @param event
	 * @return
	 */
	public boolean handleTouch(View view, MotionEvent event){
		return dispatchTouch(view, event);
	}
	
	private boolean dispatchTouch(View view, MotionEvent event){
		// Reset for each event; the tap detector's result is taken first and the scale detector
		// can only raise it to true.
		handled = false;//每次开始前置位
		//处理单双击长按事件
		if (this.gestureDetector != null) {
			handled = this.gestureDetector.onTouchEvent(event);
		}
		//处理缩放手势事件
		if (this.scaleDetector != null) {
			handled = this.scaleDetector.onTouchEvent(event) ? true : handled;
		}
		//处理滑动拖动事件（拖拽位2或滑动位4）
		if (this.isFlagEnabled(6)) {
			this.ensureVelocityTracker();
			this.velocityTracker.addMovement(event);
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN://按下事件
				this.recordDown(event);
				//如果是拖拽
				if (this.isFlagEnabled(2)) {
					// The unboxing relies on an id stored under key 2, which registerCallback
					// stores whenever it sets that bit.
					final int cbId = (Integer) this.callbackIds.get(2);
					this.pendingMoves = new ConcurrentLinkedQueue();
					// The timer sends one queued delta every 10 ms, so a burst of moves is
					// delivered spread over several ticks; each delta is converted with
					// Utils.screenToDefault.
					this.sendTimer = new Timer();
					//定时器，固定时间，执行定时任务。
					this.sendTimer.schedule(new TimerTask() {
						public void run() {
							int[] point = (int[])pendingMoves.poll();
							if ((point != null) && (point.length == 2)) {
								CLEntity xy = new CLEntity();
								xy.put("x", Integer.valueOf(Utils.screenToDefault(point[0])));
								xy.put("y", Integer.valueOf(Utils.screenToDefault(point[1])));
								invokeCallback(cbId, xy);
							}
						}
					}, 0L, 10L);//0秒后开始，执行时间间隔10毫秒
				}
				break;
			case MotionEvent.ACTION_MOVE://移动事件
				//如果是拖拽
				if (this.isFlagEnabled(2) && (this.lastX != -1)) {
					float currentX = event.getRawX();
					float currentY = event.getRawY();
					float distanceX = currentX - lastX;
					float distanceY = currentY - lastY;
					// Deltas beyond the slop in either direction start a drag; once dragging, every move
					// is reported, including negative ones.
					if (this.dragging || (Math.abs(distanceX) > this.touchSlop) || (Math.abs(distanceY) > this.touchSlop)) {//根据容差，判断当前是否是拖拽中
						this.dragging = true;
						if(pendingMoves != null){
							pendingMoves.add(new int[]{(int)distanceX, (int)distanceY});
						}
						// E.g. with slop 8 and a down at x 100, a move to 105 queues nothing, 110
						// queues 10 and starts the drag, then 108 queues -2; lastX moves only when
						// a delta is queued.
						lastX = currentX;
						lastY = currentY;
					}
				}
				break;
			case MotionEvent.ACTION_UP://抬起事件
				//如果是滑动
				if (this.isFlagEnabled(4)) {
					VelocityTracker tracker = this.velocityTracker;
					int pointerId = event.getPointerId(0);
					//计算给定像素间的速率值
					tracker.computeCurrentVelocity(1000, maxFlingVelocity);
					// Velocity is in pixels per second, capped at maxFlingVelocity on each axis;
					// it only decides whether a swipe happened, while its direction comes from the
					// saved down event to this up event.
					float velocityX = tracker.getXVelocity(pointerId);
					float velocityY = tracker.getYVelocity(pointerId);
					//速率超过最小滑动速度时视为滑动
					if ((Math.abs(velocityX) > this.minFlingVelocity) || (Math.abs(velocityY) > this.minFlingVelocity)) {
						//判断滑动方向并回调
						this.dispatchSwipe(this.downEvent, event);
						handled = true;
					}
				}
				// fall through
			case MotionEvent.ACTION_CANCEL:
				// UP falls through, so both UP and CANCEL stop the timer, drop deltas not yet sent
				// and reset the drag state.
				if (this.sendTimer != null) {
					this.sendTimer.cancel();//取消
				}
				if(pendingMoves != null){
					pendingMoves.clear();//清空队列
					pendingMoves = null;//置空
				}
				//重置参数
				this.dragging = false;
				this.lastX = -1;
				this.lastY = -1;
				this.downEvent.recycle();
				this.downEvent = null;
				this.releaseVelocityTracker();
				break;
			}
		}
		
		return handled;
	}
	
	/**
	 * 拦截触摸事件，用来处理滑动事件
	 * @param event
	 * @return
	 */
	public boolean interceptTouch(MotionEvent event) {
		// Returns true once a move passes touchSlop on either axis; lastX and lastY are not moved
		// here, so the distance is always measured from the down point.
		boolean intercepted = false;
		
		if (this.isFlagEnabled(6)) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				//重置计算速度对象，并且添加当前事件到Event对象中
				this.resetVelocityTracker();
				this.velocityTracker.addMovement(event);
				//保存down事件的位置
				this.recordDown(event);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				//当前主布局允许拦截
				(this.view.getParent()).requestDisallowInterceptTouchEvent(false);
				//重置参数对象
				this.dragging = false;
				this.lastX = -1;
				this.lastY = -1;
				this.downEvent.recycle();
				this.downEvent = null;
				//释放、重置速度对象
				this.releaseVelocityTracker();
				break;
			case MotionEvent.ACTION_MOVE:
				//区分横竖滑动，来确定拖拽行为，是否拦截事件
				int intTmp = Math.abs((int)event.getRawX() - (int)this.lastX);
				int moveDistance = Math.abs((int)event.getRawY() - (int)this.lastY);
				if ((moveDistance > this.touchSlop) || (intTmp > this.touchSlop)) {
					intercepted = true;
					this.dragging = true;
				}
				break;
			}
		}
		return intercepted;
	}
	
	//记录当前按下的位置，重置状态
	private void recordDown(MotionEvent event) {
		this.saveDownEvent(event);
		this.dragging = false;
		// A second down before a reset keeps the first position; only the saved event is replaced.
		if ((this.lastX == -1) || (this.lastY == -1)) {
			this.lastX = (int)event.getRawX();
			this.lastY = (int)event.getRawY();
		}
	}
	
	//重置滑动时的速度计算对象
	private void resetVelocityTracker() {
		// Unlike ensureVelocityTracker, this drops earlier movement so interceptTouch starts each
		// gesture with an empty tracker.
		if (this.velocityTracker == null) {
			this.velocityTracker = VelocityTracker.obtain();
		} else {
			this.velocityTracker.clear();
		}
	}

	//检查当前速度对象是否创建，没有则直接创建
	private void ensureVelocityTracker() {
		if (this.velocityTracker == null) {
			this.velocityTracker = VelocityTracker.obtain();
		}
	}
	
	//释放、重置滑动时的速度计算对象
	private void releaseVelocityTracker() {
		if (this.velocityTracker != null) {
			this.velocityTracker.recycle();
			this.velocityTracker = null;
		}
	}
	
	/**
	 * 注册回调函数，根据手势类型标示对应lua内相同标示的函数
	 * @param type
	 * @param callbackId
	 */
	public void registerCallback(int type, int callbackId) {
		//按type标识回收lua对象
		Integer luaObjId = (Integer)this.callbackIds.get(type);
		// An id already stored for the same type is disposed before it is replaced; ids of 0 or
		// less are not disposed.
		if ((luaObjId != null) && (luaObjId.intValue() > 0)) {
			this.lua.disposeCallback(luaObjId);
		}
		//保存回调函数类型标示
		this.callbackIds.put(type, callbackId);
		//保存手势类型对应回调函数标示别表
		this.enabledFlags |= type;
		//显示线程，创建手势监听器
		this.metatable.post(new Runnable() {
			public void run() {
				// Creation is posted, so events that arrive before it runs find no detector.
				createDetectors();
			}
		});
	}
	
	//手势事件是否可用
	private boolean isFlagEnabled(int type) {
		// Any overlap counts, so a mask of several bits asks whether at least one of them is set.
		return (this.enabledFlags & type) > 0;
	}
	
	//保存已经down的实践
	private void saveDownEvent(MotionEvent event) {
		if (this.downEvent != null) {
			this.downEvent.recycle();
		}
		// A copy is kept because the framework may reuse the passed event after this call; the
		// copy is recycled on the next save or on up or cancel.
		this.downEvent = MotionEvent.obtain(event);
	}
	
	//创建手势探测器，同一时间，只能创建一种手势探测器
	private void createDetectors() {
		//缩放手势（位1）
		if (this.isFlagEnabled(1) && (this.scaleDetector == null)) {
			// At most one detector is made per call: while bit 1 is set and no scale detector
			// exists, the tap detector waits for a later call, such as the one posted by the next
			// registerCallback.
			this.scaleDetector = new ScaleGestureDetector(this.context, new GUIGestureScaleListener(this));
		} else if (isFlagEnabled(48) && (this.gestureDetector == null)) {//轻按（位16）或长按（位32）
			// 48 covers tap (16) and long press (32).
			this.gestureDetector = new GestureDetector(new GUIGestureTapListener(this));
		}
	}
	
	//判断当前手势类型，并执行对用的回调函数
	private void dispatchSwipe(MotionEvent e1, MotionEvent e2) {
		String direction = null;
		float distanceX = e2.getRawX() - e1.getRawX();
		float distanceY = e2.getRawY() - e1.getRawY();
		float minDistance = 10.0F;
		// The larger axis wins and its distance must exceed 10 px; e.g. dx -40, dy 15 gives
		// "left", while dx 5, dy 3 leaves direction null, which is still sent.
		if (Math.abs(distanceX) >= Math.abs(distanceY)) {
			if ((distanceX > minDistance) || (distanceX < (minDistance * -1.0F))) {
				if (distanceX > 0.0F) {
					direction = "right";
				} else if (distanceX <= 0.0F) {
					direction = "left";
				}
			}
		} else if ((distanceY > minDistance) || (distanceY < (minDistance * -1.0F))) {
			if (distanceY > 0.0F) {
				direction = "down";
			} else if (distanceY <= 0.0F) {
				direction = "up";
			}
		}
		int callbackId = (Integer)this.callbackIds.get(4);
		CLEntity swipe = new CLEntity();
		swipe.put("direction", direction);
		invokeCallback(callbackId, swipe);
	}
	
	//调用事件回调函数
	private void invokeCallback(final int callbackId,final CLEntity entity) {
		(new Thread() {
			public void run() {//在子线程中执行
				// Each callback runs on its own thread, so callbacks have no fixed order with each
				// other or with the touch thread.
				lua.callback(callbackId, entity, metatable);
			}
		}).start();
	}

	/** 以下静态方法供手势监听器等其他类访问内部状态 **/

	public static View getView(GUIGesture gesture) {
		return gesture.view;
	}

	public static LuaMetatable getMetatable(GUIGesture gesture) {
		return gesture.metatable;
	}

	public static ConcurrentLinkedQueue getPendingMoves(GUIGesture gesture) {
		return gesture.pendingMoves;
	}
	
	/**
	 * 执行回调函数
	 * @param gesture
	 * @param callbackId
	 * @param param
	 */
	public static void invokeCallbackFor(GUIGesture gesture, int callbackId, CLEntity param) {
		gesture.invokeCallback(callbackId, param);
	}

	public static void createDetectorsFor(GUIGesture gesture) {
		gesture.createDetectors();
	}

	public static HashMap getCallbackIds(GUIGesture gesture) {
		return gesture.callbackIds;
	}

	public static boolean isFlagEnabledFor(GUIGesture gesture, int type) {
		return gesture.isFlagEnabled(type);
	}

	public static EMPLua getLua(GUIGesture gesture) {
		return gesture.lua;
	}
}
