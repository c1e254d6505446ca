/*
 * Renders a link label and, on a self-click, sends its href to an action chosen by the address
 * prefix. init stores the href and installs the link color styles. onDraw applies any font size
 * states given through setFontSize before drawing. selfClick dispatches to the history, local
 * page, browser, dialer, SMS or mail handler. Each external handler builds an Intent and starts it
 * from the root view's context; a missing web handler is ignored silently, tel and SMS show an
 * alert, and mail alerts on any exception. An element with an onclick attribute never takes the
 * href path.
 */
package com.zalnolia.emp.gui.atom;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.view.MotionEvent;

import com.zalnolia.emp.FontSizeAware;
import com.zalnolia.emp.gui.GUISelfOnClick;
import com.zalnolia.emp.gui.atom.atomrela.FontSizeStateList;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.tool.ControlConfig;
import com.zalnolia.emp.tool.EMPTips;
import com.zalnolia.emp.tool.Utils;

import org.w3c.dom.Element;

public class A extends Label implements FontSizeAware, GUISelfOnClick {

	/**
	 * History.
	 */
	protected final String HISTORY = "/history/";

	/**
	 * Local.
	 */
	protected final String LOCAL = "local://";

	/**
	 * Http.
	 */
	protected final String HTTP = "http://";

	/**
	 * Https.
	 */
	protected final String HTTPS = "https://";

	/**
	 * Tel.
	 */
	protected final String TEL = "tel://";

	/**
	 * SMS.
	 */
	protected final String SMS = "sms://";

	/**
	 * Mail to.
	 */
	protected final String MAIL_TO = "mailto://";

	/**
	 * Address INFO.
	 */
	protected String mAddress = null;

	/**
	 * Font size state list.
	 */
	FontSizeStateList fontSizeStates = null;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The current context.
	 */
	public A(Context context) {
		super(context);

		// Enabled so that onTouchEvent below passes touches to the superclass; a disabled link
		// returns false and ignores them.
		setEnabled(true);
		// setFlags replaces the whole flag set, so with the underline default on the paint ends up
		// with exactly underline plus anti-alias and any other flags are cleared.
		if (ControlConfig.A.DEF_UNDERLINE)
			this.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		mEffHandler.setLineNum(-1);
		mEffHandler.setBreakMode(ControlConfig.A.DEF_BREAK_MODE);
	}

	/**
	 * Reads the link address and applies the default link colors.
	 * 
	 * @param element
	 */
	@Override
	public void init(Element element) {
		super.init(element);
		// Under the DOM API an absent href gives an empty string rather than null, so selfClick's
		// null check does not catch it; an empty address just matches no prefix and the click does
		// nothing.
		mAddress = element.getAttribute("href");

		// Pseudo-class support is switched on before the colors are set; the active and inactive
		// colors are added only when configured as non-empty, so an empty setting leaves those
		// entries unset.
		mLayout.setSupportPseudoClass(true);
		mLayout.setStyleByName("color", ControlConfig.A.DEF_FONT_COLOR);
		if (!Utils.isEmpty(ControlConfig.A.DEF_FONT_COLOR_ACTIVE))
			mLayout.setStyleByName("color_active", ControlConfig.A.DEF_FONT_COLOR_ACTIVE);
		if (!Utils.isEmpty(ControlConfig.A.DEF_FONT_COLOR_INACTIVE))
			mLayout.setStyleByName("color_inactive", ControlConfig.A.DEF_FONT_COLOR_INACTIVE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Sizes are applied on every draw, before the superclass paints, so the text uses whatever
		// size the state list gives at that moment.
		if (fontSizeStates != null) {
			fontSizeStates.applyTextSize(this);
		}
		super.onDraw(canvas);
	}

	@Override
	public void selfClick(EMPRender rootView) {
		// An onclick attribute takes precedence: the href is not followed at all, whatever its
		// prefix.
		if (mElement.hasAttribute("onclick")) {// onclick event
			return;
		}
		if (mAddress == null) {
			return;
		}
		if (mAddress.startsWith(HISTORY)) { // history
			openHistory(mAddress);
		} else if (mAddress.startsWith(LOCAL)) { // local
			loadLocal(rootView, mAddress);
		} else if (mAddress.startsWith(HTTP) || mAddress.startsWith(HTTPS)) { // web
			openUrl(mAddress);
		} else if (mAddress.startsWith(TEL)) {
			dialTel(rootView, mAddress);
		} else if (mAddress.startsWith(SMS)) {
			sendSms(rootView, mAddress);
		} else if (mAddress.startsWith(MAIL_TO)) {
			sendMail(rootView, mAddress);
		}
	}

	private void openHistory(String address) {

	}

	/**
	 * Load a local page, href="local://pathname" becomes "local:pathname".
	 * 
	 * @param address
	 *            Address.
	 */
	private void loadLocal(EMPRender rootView, String address) {
		if (!Utils.isEmpty(address)) {
			address = address.replaceAll(LOCAL, "local:");
			if (!Utils.isEmpty(address)) {
				rootView.loadLocalFile(address, true);
			}
		}
	}

	/**
	 * Open url.
	 * 
	 * @param address
	 *            Address.
	 */
	private void openUrl(String address) {
		try {
			// mAddress holds the same value as the address argument here; when no activity can
			// view it, the click is dropped with no message.
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(mAddress));
			this.getRootView().getContext().startActivity(it);
		} catch (ActivityNotFoundException e) {
			return;
		}
	}

	/**
	 * Dial tel.
	 * 
	 * @param address
	 *            Address.
	 */
	private void dialTel(EMPRender rootView, String address) {
		try {
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(mAddress.replace("//", "")));
			this.getRootView().getContext().startActivity(it);
		} catch (ActivityNotFoundException e) {
			rootView.alert(null, EMPTips.getSysTelUnsupported());
		}
	}

	/**
	 * Send Message.
	 * 
	 * @param address
	 *            Address.
	 */
	private void sendSms(EMPRender rootView, String address) {
		try {
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(mAddress.replace("//", "")));
			this.getRootView().getContext().startActivity(it);
		} catch (ActivityNotFoundException e) {
			rootView.alert(null, EMPTips.getSysSMSUnsupported());
		}
	}

	/**
	 * Send Mail.
	 * 
	 * @param address
	 *            Address.
	 */
	private void sendMail(EMPRender rootView, String address) {
		try {
			// mailto://name@mail.example?subject=1&body=2&cc=3&bcc=4,5
			address = address.replace("mailto://", "");
			String[] result = address.split("\\?");
			String recipient = null;
			String[] recipients = null;
			String[] params = null;
			Intent it = new Intent(Intent.ACTION_SENDTO);
			// Parameters are read only when there is exactly one "?"; with none, or with two or
			// more, the text before the first "?" becomes the recipient and every parameter is
			// ignored.
			if (result.length == 2) {
				it.setData(Uri.parse("mailto:" + result[0]));
				params = result[1].split("&");
			} else {
				it.setData(Uri.parse("mailto:" + result[0]));
			}

			if (params != null) {
				// Each parameter is matched by its key, and the substring offsets equal the key
				// lengths ("subject=" 8, "body=" 5, "cc=" 3, "bcc=" 4). For "cc=b@x,c@x" the CC
				// extra is the array {"b@x", "c@x"}. Unknown keys are skipped, and a repeated key
				// overwrites the earlier extra.
				for (int i = 0; i < params.length; i++) {
					recipient = "";
					recipients = new String[] {};
					if (params[i].startsWith("subject=")) {
						it.putExtra(Intent.EXTRA_SUBJECT, params[i].substring(8));
					} else if (params[i].startsWith("body=")) {
						recipient = params[i].substring(5);
						it.putExtra(Intent.EXTRA_TEXT, recipient);
					} else if (params[i].startsWith("cc=")) {
						recipient = params[i].substring(3);
						recipients = recipient.split(",");
						it.putExtra(Intent.EXTRA_CC, recipients);
					} else if (params[i].startsWith("bcc=")) {
						recipient = params[i].substring(4);
						recipients = recipient.split(",");
						it.putExtra(Intent.EXTRA_BCC, recipients);
					}
				}
			}
			// Any exception in this method, not only a missing mail app, is logged and answered
			// with the mail-unsupported tip.
			this.getRootView().getContext().startActivity(it);
		} catch (Exception e) {
			Utils.printException(e);
			rootView.alert(null, EMPTips.getSysMailUnsupported());
		}
	}

	/**
	 * Set font size.
	 * 
	 * @param fontSizeStates
	 *            Font size state list.
	 */
	public void setFontSize(FontSizeStateList fontSizeStates) {
		// Only stored here; it takes effect at the next onDraw, and null stops further size
		// application.
		this.fontSizeStates = fontSizeStates;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled link consumes no touch events, so it cannot be clicked.
		if (!isEnabled())
			return false;
		return super.onTouchEvent(event);
	}

}
