/*
 * Every change to the password goes through setText. The keyboard's addOneInfo and deleteOneInfo
 * read the clear text from getResult, change it and set it again. Setting it re-encrypts the text
 * into cipherValue and shows that many substitute characters. onTextChanged reports the clear
 * password to the element, never the substitutes, and focus changes open or close the security
 * keyboard.
 */
package com.zalnolia.emp.gui.atom;

import android.content.Context;
import android.graphics.Rect;

import com.zalnolia.emp.gui.atom.keyboard.EMPSecurityView;
import com.zalnolia.emp.gui.atom.keyboard.KeyBoardManager;
import com.zalnolia.emp.security.AESCipher;
import com.zalnolia.emp.security.adapter.AESAdapter;
import com.zalnolia.emp.tool.ControlConfig;
import com.zalnolia.emp.tool.Utils;

/**
 * 密码输入框: typed through the on-screen security keyboard instead of a system input method. It
 * shows one substitute character per character and holds the password encrypted with the device
 * key (when that key is set); getResult gives it back in clear, and the form encrypts it by the
 * element's encryptmode when it is sent.
 */
public class InputPassword extends InputText implements EMPSecurityView {

  /** 加密保存的密码 */
  private String cipherValue = "";
  /** 键盘因焦点变化而关闭 */
  private boolean onFocusChange = false;

  public InputPassword(Context context) {
    super(context);
    // The shown text is only substitutes, so it is not kept in saved state either.
    setSaveEnabled(false);
  }

  /**
   * Text set on the field (value attribute, Lua, form reset) becomes the password; the field
   * shows substitutes for it. A length filter (maxleng) that cuts the substitutes cuts the
   * password to match.
   */
  @Override
  public void setText(CharSequence text, BufferType type) {
    // A null text clears the password.
    String plain = text == null ? "" : text.toString();
    cipherValue = encrypt(plain);
    // Only the character count is shown; the field's filters may still shorten it inside
    // super.setText.
    super.setText(substitutes(plain.length()), type);
    // With maxleng 6 and plain "12345678", the 8 substitutes are filtered down to 6, so shown is 6
    // and the password kept is "123456".
    int shown = getText().length();
    if (shown < plain.length()) {
      cipherValue = encrypt(plain.substring(0, shown));
    }
  }

  /**
   * The element's value follows the password, not the substitutes shown, so replaying it keeps
   * the password.
   */
  @Override
  protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
    // Before mElement is set, the text passes through unchanged.
    super.onTextChanged(mElement == null ? text : getResult(), start, lengthBefore, lengthAfter);
  }

  @Override
  public void addOneInfo(String dataInfo) {
    // Each key press re-encrypts the whole password through setText instead of editing the shown
    // text.
    setText(getResult() + dataInfo);
    // The cursor is kept at the end, since a position among substitutes has no use.
    setSelection(getText().length());
  }

  @Override
  public void deleteOneInfo() {
    String value = getResult();
    // Backspace on an empty field does nothing.
    if (value.length() > 0) {
      setText(value.substring(0, value.length() - 1));
      setSelection(getText().length());
    }
  }

  /**
   * @return 明文密码
   */
  @Override
  public String getResult() {
    // Without a device key, cipherValue already holds the clear text and comes back unchanged.
    return decrypt(cipherValue);
  }

  /**
   * Focus opens the security keyboard; losing focus closes it, marking the dismissal as caused
   * by the focus change so that it does not clear the focus again.
   */
  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect);
    KeyBoardManager manager = KeyBoardManager.getInstance();
    if (manager == null) {
      return;
    }
    if (focused) {
      // Opens the keyboard for mElement, with the keyboard type and key order taken from the
      // ControlConfig defaults.
      manager.showSecurityKeyboard(mElement, ControlConfig.InputPassword.DEF_KEYBOARD_TYPE, !ControlConfig.InputPassword.DEF_IS_ORDER);
    } else if (manager.isSecurityKeyboardOn()) {
      setOnFocusChange(true);
      manager.closeSecurityKeyboard();
    }
  }

  public boolean isOnFocusChange() {
    return onFocusChange;
  }

  public void setOnFocusChange(boolean onFocusChange) {
    this.onFocusChange = onFocusChange;
  }

  private static String substitutes(int count) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < count; i++) {
      sb.append(ControlConfig.InputPassword.DEF_SUBSTITUTE);
    }
    return sb.toString();
  }

  /** Without the device key, or if encrypting fails, the text is kept as it is. */
  private static String encrypt(String value) {
    // Empty text stays empty. Both key and IV must be set for encryption to happen.
    if (value.length() == 0 || AESCipher.customerKey_ == null || AESCipher.customerIv_ == null) {
      return value;
    }
    try {
      return AESAdapter.encrypt(value, AESCipher.customerKey_, AESCipher.customerIv_);
    } catch (Exception e) {
      Utils.printException(e);
      // On failure the clear text is stored in place of ciphertext.
      return value;
    }
  }

  private static String decrypt(String value) {
    if (value.length() == 0 || AESCipher.customerKey_ == null || AESCipher.customerIv_ == null) {
      return value;
    }
    try {
      return AESAdapter.decrypt(value, AESCipher.customerKey_, AESCipher.customerIv_);
    } catch (Exception e) {
      Utils.printException(e);
      // A value that cannot be decrypted is returned as it is stored.
      return value;
    }
  }
}
