/*
 * Reads and writes the default width and height of each widget kind. Each pair maps onto the
 * DEF_WIDTH or DEF_HEIGHT static field of a nested ControlConfig class. A setter changes shared
 * static state at once, so every later reader of that ControlConfig field, here or elsewhere, sees
 * the new value. No setter checks its argument, so zero or negative values are stored as given.
 */
package com.zalnolia.emp.tool;

public class WidgetConfig {

    public static int getDivDefWidth() {
        // Reads the field directly, so it reflects the latest setter call or the ControlConfig
        // initial value.
        return ControlConfig.Div.DEF_WIDTH;
    }

    public static void setDivDefWidth(int width) {
        // Takes effect for every later read of ControlConfig.Div.DEF_WIDTH, including readers that
        // never go through this class.
        ControlConfig.Div.DEF_WIDTH = width;
    }

    public static int getDivDefHeight() {
        return ControlConfig.Div.DEF_HEIGHT;
    }

    public static void setDivDefHeight(int height) {
        ControlConfig.Div.DEF_HEIGHT = height;
    }

    public static int getMapDefWidth() {
        // "Map" here maps to ControlConfig.DivMap, not to a class named Map.
        return ControlConfig.DivMap.DEF_WIDTH;
    }

    public static void setMapDefWidth(int width) {
        ControlConfig.DivMap.DEF_WIDTH = width;
    }

    public static int getMapDefHeight() {
        return ControlConfig.DivMap.DEF_HEIGHT;
    }

    public static void setMapDefHeight(int height) {
        ControlConfig.DivMap.DEF_HEIGHT = height;
    }

    public static int getWebViewDefWidth() {
        // "WebView" maps to ControlConfig.DivWebView.
        return ControlConfig.DivWebView.DEF_WIDTH;
    }

    public static void setWebViewDefWidth(int width) {
        ControlConfig.DivWebView.DEF_WIDTH = width;
    }

    public static int getWebViewDefHeight() {
        return ControlConfig.DivWebView.DEF_HEIGHT;
    }

    public static void setWebViewDefHeight(int height) {
        ControlConfig.DivWebView.DEF_HEIGHT = height;
    }

    public static int getFormDefWidth() {
        return ControlConfig.Form.DEF_WIDTH;
    }

    public static void setFormDefWidth(int width) {
        ControlConfig.Form.DEF_WIDTH = width;
    }

    public static int getFormDefHeight() {
        return ControlConfig.Form.DEF_HEIGHT;
    }

    public static void setFormDefHeight(int height) {
        ControlConfig.Form.DEF_HEIGHT = height;
    }

    public static int getImgDefWidth() {
        return ControlConfig.Img.DEF_WIDTH;
    }

    public static void setImgDefWidth(int width) {
        ControlConfig.Img.DEF_WIDTH = width;
    }

    public static int getImgDefHeight() {
        return ControlConfig.Img.DEF_HEIGHT;
    }

    public static void setImgDefHeight(int height) {
        ControlConfig.Img.DEF_HEIGHT = height;
    }

    public static int getInputButtonDefWidth() {
        // Each input kind (Button, Checkbox, Radio, Segment, Switch, Text) has its own
        // ControlConfig class, so changing one leaves the others untouched.
        return ControlConfig.InputButton.DEF_WIDTH;
    }

    public static void setInputButtonDefWidth(int width) {
        ControlConfig.InputButton.DEF_WIDTH = width;
    }

    public static int getInputButtonDefHeight() {
        return ControlConfig.InputButton.DEF_HEIGHT;
    }

    public static void setInputButtonDefHeight(int height) {
        ControlConfig.InputButton.DEF_HEIGHT = height;
    }

    public static int getInputCheckboxDefWidth() {
        return ControlConfig.InputCheckbox.DEF_WIDTH;
    }

    public static void setInputCheckboxDefWidth(int width) {
        ControlConfig.InputCheckbox.DEF_WIDTH = width;
    }

    public static int getInputCheckboxDefHeight() {
        return ControlConfig.InputCheckbox.DEF_HEIGHT;
    }

    public static void setInputCheckboxDefHeight(int height) {
        ControlConfig.InputCheckbox.DEF_HEIGHT = height;
    }

    public static int getInputRadioDefWidth() {
        return ControlConfig.InputRadio.DEF_WIDTH;
    }

    public static void setInputRadioDefWidth(int width) {
        ControlConfig.InputRadio.DEF_WIDTH = width;
    }

    public static int getInputRadioDefHeight() {
        return ControlConfig.InputRadio.DEF_HEIGHT;
    }

    public static void setInputRadioDefHeight(int height) {
        ControlConfig.InputRadio.DEF_HEIGHT = height;
    }

    public static int getInputSegmentDefWidth() {
        return ControlConfig.InputSegment.DEF_WIDTH;
    }

    public static void setInputSegmentDefWidth(int width) {
        ControlConfig.InputSegment.DEF_WIDTH = width;
    }

    public static int getInputSegmentDefHeight() {
        return ControlConfig.InputSegment.DEF_HEIGHT;
    }

    public static void setInputSegmentDefHeight(int height) {
        ControlConfig.InputSegment.DEF_HEIGHT = height;
    }

    public static int getInputSwitchDefWidth() {
        return ControlConfig.InputSwitch.DEF_WIDTH;
    }

    public static void setInputSwitchDefWidth(int width) {
        ControlConfig.InputSwitch.DEF_WIDTH = width;
    }

    public static int getInputSwitchDefHeight() {
        return ControlConfig.InputSwitch.DEF_HEIGHT;
    }

    public static void setInputSwitchDefHeight(int height) {
        ControlConfig.InputSwitch.DEF_HEIGHT = height;
    }

    public static int getInputTextDefWidth() {
        return ControlConfig.InputText.DEF_WIDTH;
    }

    public static void setInputTextDefWidth(int width) {
        ControlConfig.InputText.DEF_WIDTH = width;
    }

    public static int getInputTextDefHeight() {
        return ControlConfig.InputText.DEF_HEIGHT;
    }

    public static void setInputTextDefHeight(int height) {
        ControlConfig.InputText.DEF_HEIGHT = height;
    }

    public static int getLabelDefWidth() {
        return ControlConfig.Label.DEF_WIDTH;
    }

    public static void setLabelDefWidth(int width) {
        ControlConfig.Label.DEF_WIDTH = width;
    }

    public static int getLabelDefHeight() {
        return ControlConfig.Label.DEF_HEIGHT;
    }

    public static void setLabelDefHeight(int height) {
        ControlConfig.Label.DEF_HEIGHT = height;
    }

    public static int getSelectDefWidth() {
        return ControlConfig.Select.DEF_WIDTH;
    }

    public static void setSelectDefWidth(int width) {
        ControlConfig.Select.DEF_WIDTH = width;
    }

    public static int getSelectDefHeight() {
        return ControlConfig.Select.DEF_HEIGHT;
    }

    public static void setSelectDefHeight(int height) {
        ControlConfig.Select.DEF_HEIGHT = height;
    }

    public static int getTableDefWidth() {
        return ControlConfig.Table.DEF_WIDTH;
    }

    public static void setTableDefWidth(int width) {
        ControlConfig.Table.DEF_WIDTH = width;
    }

    public static int getTableDefHeight() {
        return ControlConfig.Table.DEF_HEIGHT;
    }

    public static void setTableDefHeight(int height) {
        ControlConfig.Table.DEF_HEIGHT = height;
    }

    public static int getTdDefWidth() {
        // Reads ControlConfig.Td, the table-cell default, which is kept apart from the Table
        // default above.
        return ControlConfig.Td.DEF_WIDTH;
    }

    public static void setTdDefWidth(int width) {
        ControlConfig.Td.DEF_WIDTH = width;
    }

    public static int getTdDefHeight() {
        return ControlConfig.Td.DEF_HEIGHT;
    }

    public static void setTdDefHeight(int height) {
        ControlConfig.Td.DEF_HEIGHT = height;
    }

    public static int getTrDefHeight() {
        // Tr exposes only a height pair here; there is no row width getter or setter.
        return ControlConfig.Tr.DEF_HEIGHT;
    }

    public static void setTrDefHeight(int height) {
        ControlConfig.Tr.DEF_HEIGHT = height;
    }

    public static int getTextAreaDefWidth() {
        return ControlConfig.TextArea.DEF_WIDTH;
    }

    public static void setTextAreaDefWidth(int width) {
        ControlConfig.TextArea.DEF_WIDTH = width;
    }

    public static int getTextAreaDefHeight() {
        return ControlConfig.TextArea.DEF_HEIGHT;
    }

    public static void setTextAreaDefHeight(int height) {
        // Like every setter in this class, it stores the value unchecked, and readers of
        // ControlConfig.TextArea.DEF_HEIGHT see it immediately.
        ControlConfig.TextArea.DEF_HEIGHT = height;
    }
}
