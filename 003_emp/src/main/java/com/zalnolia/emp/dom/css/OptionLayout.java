/*
 * Sends an option's styling into the select keyboard helper instead of onto its own view. When the
 * helper says option styles apply to this option, setStyleByName converts color, font-size,
 * alignment and font flags to ints or booleans and stores each one through the helper. It returns
 * null in every case, and the apply and adjust hooks are empty, so no style reaches the option
 * view here.
 */
package com.zalnolia.emp.dom.css;

import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import com.zalnolia.emp.dom.BaleRepository;
import com.zalnolia.emp.gui.atom.Option;
import com.zalnolia.emp.gui.atom.keyboard.helper.SelectKeyboardHelper;
import com.zalnolia.emp.tool.Utils;

import org.w3c.dom.Element;

public class OptionLayout extends FontLayout {

    SelectKeyboardHelper selectKeyboardHelper = null;

    public OptionLayout(TextView textView, Style style, SelectKeyboardHelper s) {
        super(textView, style);
        selectKeyboardHelper = s;
    }

    /**
     * Bypasses the override below and uses FontLayout's normal handling directly.
     */
    public Style superSetStyleByName(String name,String value){
        return super.setStyleByName(name,value);
    }

    @Override
    public Style setStyleByName(String name, String value) {
        //Struct: name ->  color font-size ....
        //        value -> 14px ....
        if (selectKeyboardHelper.isSetOptStyle((Option) mTextView)) {
            if (name.equalsIgnoreCase("color")) {
                int color = Utils.getColorFromStr(value);
                selectKeyboardHelper.setStyleIntoBaleRepository(name, color);
            } else if (name.equalsIgnoreCase("font-size")) {
                int fontSize = Utils.getFontSize(value);
                selectKeyboardHelper.setStyleIntoBaleRepository(name, fontSize);
            } else if (name.equalsIgnoreCase("text-align")) {
                // Unrecognised alignment words keep the starting value 3, and unrecognised
                // vertical ones keep 16, the same as "middle".
                int gravity = 3;
                if ("center".equals(value)) {
                    gravity = 17;
                } else if ("right".equals(value)) {
                    gravity = 5;
                } else if ("left".equals(value)) {
                    gravity = 3;
                }
                selectKeyboardHelper.setStyleIntoBaleRepository(name, gravity);
            } else if (name.equalsIgnoreCase("text-valign")) {
                int gravity = 16;
                if ("middle".equals(value)) {
                    gravity = 16;
                } else if ("top".equals(value)) {
                    gravity = 48;
                } else if ("bottom".equals(value)) {
                    gravity = 80;
                }
                selectKeyboardHelper.setStyleIntoBaleRepository(name,gravity);
            } else if (name.equals("font-weight")) {
                boolean bold = value.equalsIgnoreCase("bold");
                selectKeyboardHelper.setStyleIntoBaleRepository(name,bold);
            } else if (name.equals("font-style")) {
                boolean italic = value.equalsIgnoreCase("italic");
                selectKeyboardHelper.setStyleIntoBaleRepository(name,italic);
            }
        }
        // null is returned even for names stored in the helper.
        return null;
    }

    @Override
    public void onApplyStyle(Element element, View view,
                             BaleRepository priRepository) {
    }

    @Override
    public void adjustPosition(Rect coordinate, Rect parentSpace, Rect space) {
        // Grows the used space to take in this option: with coordinate (0,0,200,40) and space
        // (0,0,150,30), right becomes 200 and bottom 40.
        space.right = Math.max(coordinate.width(), space.width());
        space.bottom = Math.max(coordinate.bottom, space.bottom);
    }

    @Override
    public void onAdjustStyle(Element element, BaleRepository style) {
    }
}
