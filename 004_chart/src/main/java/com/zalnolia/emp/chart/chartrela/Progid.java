/*
 * Mutable holder for gradient settings: start and end colour, gradient type and alpha.
 * createProgid fills it by parsing a filter string of the form progid:...Gradient(key=value, ...).
 */
package com.zalnolia.emp.chart.chartrela;

import com.zalnolia.emp.tool.Utils;

/**
 * 渐变字符串 曲线渐变，直方图渐变
 */
public class Progid {

    /**
     * These defaults apply when the setters are never used; createProgid uses the same defaults
     * for keys missing from the string.
     */
    private int   mStartColor   = 0xFFFFFF; // 起始渐变色
    private int   mEndColor     = 0xFFFFFF; // 结束渐变色
    private int   mGradientType = 1; // 渐变类型
    private float mAlpha        = 1.0f; // 图形透明度

    /**
     * 渐变构造方法
     *
     * @param startColor
     * @param endColor
     * @param gradientType
     * @param alpha
     */
    public Progid(int startColor, int endColor,
            int gradientType, float alpha) {
        mStartColor = startColor;
        mEndColor = endColor;
        mGradientType = gradientType;
        mAlpha = alpha;
    }


    /**
     * progid:DXImageTransform.Microsoft.Gradient(startColorStr='@FFFFFF',
     * endColorStr=\'#8A2EE6\', gradientType=1, alpha=120)
     * 格式：'DXImageTransform.Microsoft.Gradient(startColorStr=\'@FFFFFF\',
     * endColorStr=\'#8A2EE6\', gradientType=1, alpha=120)'
     *
     * @param progidStr
     * @return
     */
    public static Progid createProgid(String progidStr) {
        // Returns null for a null string or one that does not start with progid.
        Progid progid = null;
        if (progidStr == null) {
            return progid;
        }
        if (progidStr.startsWith("progid")) {
            // For progid:DXImageTransform.Microsoft.Gradient(endColorStr='#8A2EE6',
            // gradientType=1), the replace leaves a string starting with a colon, and the
            // substring drops that colon and the closing bracket. The replace removes every
            // occurrence of progid, not only the prefix.
            progidStr = progidStr.replace("progid", "");
            progidStr = progidStr.substring(1, progidStr.length() - 1);
            int start = 0xFFFFFF; // 起始渐变色
            int end = 0xFFFFFF; // 结束渐变色
            int type = 1; // 渐变类型
            float alp = 1.0f; // 图形透明度
            // The function name and opening bracket are dropped first, so every key can be
            // matched by startsWith. Malformed numbers throw
            // NumberFormatException.
            progidStr = progidStr.substring(progidStr.indexOf("(") + 1);
            String str[] = progidStr.split(",");
            for (int i = 0; i < str.length; i++) {
                String s = str[i];
                // 去掉所有引号
                s = s.replace("'", "");
                s = s.trim();
                // The value is the text after the first '='; with no '=', indexOf gives -1 and the
                // whole token is taken.
                int temp1 = s.indexOf("=") + 1;
                int temp2 = s.length();
                // Keys match by prefix, ignoring case; unknown keys are ignored and missing ones
                // keep their defaults.
                if (s.toLowerCase().startsWith("startcolorstr")) {
                    start = Utils.getColorFromStr(s.substring(temp1, temp2).trim());
                } else if (s.toLowerCase().startsWith("endcolorstr")) {
                    end = Utils.getColorFromStr(s.substring(temp1, temp2).trim());
                } else if (s.toLowerCase().startsWith("gradienttype")) {
                    type = Integer.parseInt(s.substring(temp1, temp2).trim());
                } else if (s.toLowerCase().startsWith("alpha")) {
                    // Alpha is stored as written, so alpha=120 becomes 120.0f with no rescaling.
                    alp = Float.parseFloat(s.substring(temp1, temp2).trim());
                }
            }
            progid = new Progid(start, end, type, alp);
        }
        return progid;
    }

    public int getStartColor() {
        return mStartColor;
    }

    public void setStartColor(int startColor) {
        mStartColor = startColor;
    }

    public int getEndColor() {
        return mEndColor;
    }

    public void setEndColorStr(int endColor) {
        mEndColor = endColor;
    }

    public int getGradientType() {
        return mGradientType;
    }

    public void setGradientType(int gradientType) {
        mGradientType = gradientType;
    }

    public float getAlpha() {
        return mAlpha;
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }

}
