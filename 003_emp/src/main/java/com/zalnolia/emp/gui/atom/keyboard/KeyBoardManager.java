/*
 * Keeps one manager for an Activity that opens and closes the system soft keyboard, a date board
 * and a security keyboard. newInstance replaces the shared instance only when both arguments are
 * non-null. The two popup boards live in static fields so dismiss listeners can reach them through
 * the shared accessors. Both show methods follow one order: find the style and view stored on the
 * DOM element and return if either is missing or of the wrong type, close the other keyboards, and
 * compute a scroll distance from the board height. They then scroll by that distance and store it
 * on the board before showing it at the bottom. Each dismiss listener scrolls back by the negative
 * distance and resets it to 0.
 */
package com.zalnolia.emp.gui.atom.keyboard;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalnolia.emp.dom.css.Layout;
import com.zalnolia.emp.gui.atom.InputPassword;
import com.zalnolia.emp.gui.atom.keyboard.helper.KeyBoardUtils;
import com.zalnolia.emp.render.EMPRender;

import org.w3c.dom.Element;

/**
 * 管理系统软键盘、日期键盘和安全键盘
 */
public class KeyBoardManager {

    /**
     * Set by the constructor itself and again by newInstance.
     */
    private static KeyBoardManager instance = null;
    private Activity activity = null;
    private Context context = null;
    // 日期键盘
    private static DateInputBoard dateInputBoard = null;
    // 安全键盘
    private static SecurityKeyboard securityKeyboard = null;

    private KeyBoardManager(Activity activity, EMPRender render) {
        KeyBoardManager.instance = this;
        this.activity = activity;
        // Both boards are built from the application context, not the Activity.
        this.context = activity.getApplicationContext();
        securityKeyboard = SecurityKeyboard.getInstance(context);
        dateInputBoard = DateInputBoard.getInstance(context);
    }

    /**
     * With a null argument this returns the previous instance, which is null before the first
     * successful call.
     */
    public static KeyBoardManager newInstance(Activity activity, EMPRender render) {
        if(activity != null && render != null)
            KeyBoardManager.instance = new KeyBoardManager(activity, render);
        return KeyBoardManager.instance;
    }

    public static KeyBoardManager getInstance() {
        return instance;
    }

    public DateInputBoard getDateInputBoard() {
        return dateInputBoard;
    }

    public SecurityKeyboard getSecurityKeyboard() {
        return securityKeyboard;
    }
    
    public void closeAllKeyBoard() {
        closeSoftKeyboard();
        closeDataKeyboard();
        closeSecurityKeyboard();
    }
    
    // region [[软键盘操作]]
    
    public void addListenerToSoftKeyboard(Element element) {
        KeyBoardUtils.addListenerToSoftKeyboard(element, activity);
    }

    public boolean isSoftKeyboardOn() {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no view argument, isActive reports whether any view is active in the input method,
        // not whether the keyboard is visible.
        return imm.isActive();
    }

    public void showSoftKeyboard(Element element) {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the current state, so calling this while the soft input is shown
        // hides it.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void closeSoftKeyboard() {        
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // hideSoftInputFromWindow needs a window token from a focused view. With nothing focused,
        // nothing is hidden.
        if (activity.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void hideSoftInput(TextView textView) {
        KeyBoardUtils.hideSoftInput(textView, activity);
    }
    
    public void makeNextButtonWork(TextView textView) {
        textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Returning false leaves the action unconsumed, so the default editor-action handling
            // still runs.
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });
    }

    // endregion [[软键盘操作]]

    // region [[日期键盘操作]]
    
    public void showDataKeyboard(final Element element, String format, String selectedValue) {
        Layout layout = (Layout)element.getUserData("user_data_style");
        View view = (View)element.getUserData("user_data_view");
        // The element carries its style and view under these user-data keys. Any lookup miss, or a
        // view that is not a TextView, shows nothing.
        if(layout == null || view == null || !(view instanceof TextView)) {
            return;
        }
        final TextView textView = (TextView)view;
        dateInputBoard.setTargetView(textView);
        dateInputBoard.setDateFromString(selectedValue, format);
        dateInputBoard.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                // The board's mode holds the scroll applied at show time. A scroll of 120 on show
                // is undone by a scroll of -120 here, and mode is reset to 0 so a later dismiss
                // does not scroll again.
                if(sharedDateInputBoard().getMode() != 0) {
                    scroll(-sharedDateInputBoard().getMode(), element);
                    sharedDateInputBoard().setMode(0);
                }
            }
        });
        
        // The other keyboards are closed first so only one covers the bottom of the screen.
        closeSoftKeyboard();
        securityKeyboard.dismissKeyboard();
  
        int dy = computeScrollDistance(view, element, dateInputBoard.getHeight());
        
        // The distance is stored before showing so the dismiss listener can reverse exactly this
        // scroll.
        dateInputBoard.setMode(dy);
        if(dy != 0) {
            scroll(dy, element);
        }

        dateInputBoard.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
    
    
    public void closeDataKeyboard() {
        dateInputBoard.dismissBoard();
    }

    public boolean isDataKeyboardOn() {
        return dateInputBoard.isShowing();
    }
    
    // endregion [[日期键盘操作]]
    
    // region [[安全键盘操作]]
    
    public void showSecurityKeyboard(final Element element, SecurityKeyboard.KEYBOARD_TYPE type, boolean isRandom) {
        Layout layout = (Layout)element.getUserData("user_data_style");
        View view = (View)element.getUserData("user_data_view");
        // Only InputPassword views can open the security keyboard.
        if(layout == null || view == null || !(view instanceof InputPassword)) {
            return;
        }
        final InputPassword password = (InputPassword)view;
        securityKeyboard.setInputPassword(password);
        securityKeyboard.setRandomLayout(isRandom);
        securityKeyboard.setKeyboardType(type);
        securityKeyboard.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                // Focus is cleared unless the password view reports isOnFocusChange. The flag is
                // reset to false in both cases.
                if(!password.isOnFocusChange()){
                    password.clearOwnFocus();
                }
                password.setOnFocusChange(false);
                if(sharedSecurityKeyboard().getScrollDistance() != 0) {
                    scroll(-sharedSecurityKeyboard().getScrollDistance(), element);
                    sharedSecurityKeyboard().setScrollDistance(0);
                }
            }
        });

        hideSoftInput((TextView)view);
        dateInputBoard.dismissBoard();

        int dy = computeScrollDistance(view, element, securityKeyboard.getHeight());

        if(dy != 0) {
            scroll(dy, element);
        }
        // The distance is stored even when it is 0, which overwrites any earlier value before the
        // dismiss listener reads it.
        securityKeyboard.setScrollDistance(dy);
        // Anchored to the decor view at the bottom centre, with no offset.
        securityKeyboard.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
    
    public void closeSecurityKeyboard() {
        securityKeyboard.dismissKeyboard();
    }
    
    public boolean isSecurityKeyboardOn() {
        return securityKeyboard.isShowing();
    }
    
    // endregion [[安全键盘操作]]
    
    // region [[公共方法]]
    
    public int computeScrollDistance(View view, Element element, int keyboardHeight) {
        return KeyBoardUtils.computeScrollDistance(view, element, keyboardHeight);
    }

    public void scroll(int y, Element element) {
        KeyBoardUtils.scroll(y, element);
    }
    
    // endregion [[公共方法]]

    public static DateInputBoard sharedDateInputBoard() {
        return dateInputBoard;
    }

    public static SecurityKeyboard sharedSecurityKeyboard() {
        return securityKeyboard;
    }

}
