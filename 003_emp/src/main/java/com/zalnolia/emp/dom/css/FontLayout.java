/*
 * Adds text measurement to ComplexLayout for an element backed by a TextView. The layout holds a
 * FontStyle that getStyle and setStyle forward to. getDefaultSpace sizes the element from its text
 * attribute: unfixed sizes are measured by wrapping the text in a throwaway TextView, while fixed
 * sizes with auto-fit shrink the font until the text fits. An optional checked-state image
 * reserves width and a minimum height. zoom records scale factors that the next requestLayout
 * applies to the real TextView's text size and horizontal scale before resetting them.
 */
package com.zalnolia.emp.dom.css;

import android.graphics.Rect;
import android.util.TypedValue;
import android.widget.TextView;

import com.zalnolia.emp.android.AndroidEMPBuilder;
import com.zalnolia.emp.gui.atom.atomrela.CheckedStatesDrawable;
import com.zalnolia.emp.tool.Utils;

/**
 * 支持全部字体功能样式的布局
 */
public class FontLayout extends ComplexLayout {
    // View
    public TextView mTextView = null;

    // FontStyle
    private FontStyle fontStyle = null;

    // 文字行数
    private int lineNumber = -1;
    // 选中时候的图片
    private CheckedStatesDrawable checkedStatesDrawable = null;

    // 文字自动适应区域
    private boolean adjustsFontSize = false;
    // 文字自动适应最小字号
    private int minFontSize = 1;

    /**
     * Pending zoom factors; 1 means no change is waiting for requestLayout.
     */
    private float zoomX = 1;
    private float zoomY = 1;

    /**
     * {@code FontLayout} 构造函数，在样式处理过程中，同时处理字体样式
     *
     * @param textView TextView对象
     * @param input    输入的Style对象
     */
    public FontLayout(TextView textView, Style input,
                      int widthMode, int heightMode) {
        // super.setStyle bypasses this class's override, which would forward into fontStyle. With
        // an input style, the FontStyle is attached to that input instead.
        super(widthMode, heightMode);
        mTextView = textView;
        fontStyle = new FontStyle();
        if (input == null) {
            super.setStyle(fontStyle);
        } else {
            super.setStyle(input);
            input.setStyle(fontStyle);
        }
    }

    public FontLayout(TextView textView, Style input) {
        this(textView, input, -3, -3);
    }


    public FontLayout(TextView textView, Style input, int lines) {
        this(textView, input);
        // The line limit is set after the delegated constructor runs; 0 or less means no limit in
        // wrapTextLines.
        lineNumber = lines;
    }

    public FontLayout(TextView textView, Style input, int widthMode,
                      int heightMode, int lines) {
        this(textView, input, widthMode, heightMode);
        lineNumber = lines;
    }

    @Override
    public void setStyle(Style style) {
        fontStyle.setStyle(style);
    }

    @Override
    public Style getStyle() {
        return fontStyle.getStyle();
    }

    /**
     * 获取字体样式
     *
     * @return font style
     */
    public FontStyle getFontStyle() {
        return fontStyle;
    }

    /**
     * 子类获得默认大小需要父类的子布局的大小
     *
     * @param parentSpace - the parent layout's size
     * @param usedSpace   - wrap size or total size
     * @return the child layout default size
     */
    @Override
    public Rect getDefaultSpace(Rect parentSpace, Rect usedSpace) {
        // Text comes from the element's text attribute. Without a fixed size, the image is scaled
        // to the current height and the text is measured. With a fixed size and auto-fit, only the
        // font shrinks and the rect stays as computed; otherwise the image is scaled to the CSS
        // height.
        Rect displaySpace = super.getDefaultSpace(parentSpace, usedSpace);

        String text = mElement.getAttribute("text");

        if (!fixSize()) {

            if (checkedStatesDrawable != null) {
                // 设置图必须带有宽高，否则其大小视为不确定
                checkedStatesDrawable.updateTargetHeight(displaySpace
                        .height(), false);
            }
            measureTextSpace(text, displaySpace);

        } else if (adjustsFontSize) {
            fitFontSize(text, displaySpace);

        } else {
            if (checkedStatesDrawable != null) {
                // 限制高度，或不限制高度
                checkedStatesDrawable.updateTargetHeight(
                        getCssScreenHeight(), true);
            }

        }

        return displaySpace;
    }

    // 设置自动适应，每次安卓适应一个字号
    private void fitFontSize(String text, Rect displaySpace) {
        // Measures with a throwaway TextView so the real view is untouched; only fontStyle's real
        // font size changes.
        TextView textView = new TextView(AndroidEMPBuilder
                .getActivity(mEMPRender));
        textView.setText(text);
        Rect space = displaySpace;
        String str = this.getStyleByName("font-size");
        // 全局配置字号转换为真实设备字号
        int fontSize = Utils.getFontSize(Integer.parseInt(str
                .replace("px", "")));
        int minFont = fontSize + 1;
        boolean tooManyLines = false;
        Rect displaySpaceTemp;
        // The post-decrement passes the current counter, so trials start one above the converted
        // size and drop by one while the text is too tall or has too many lines. A converted size
        // of 16 with minFontSize 12 tries 17, 16, 15, 14 and 13, then stops.
        do {
            fontStyle.setRealFontSize(minFont--);
            displaySpaceTemp = fontStyle.measureText(textView, space
                    .width());
            // The line count is checked only when lineNumber is not -1.
            if (lineNumber != -1) {
                tooManyLines = Utils.getParagraph(text, textView.getPaint(), space
                        .width()).length > lineNumber;
            }
        } while (minFont > minFontSize
                && (displaySpaceTemp.height() > space.height() || tooManyLines));
    }

    /**
     * 根据文字大小和是否设置图片去计算高度
     */
    private void measureTextSpace(String text, Rect displaySpace) {
        TextView textView = new TextView(AndroidEMPBuilder
                .getActivity(mEMPRender));
        // Works on a copy so subtracting the image width does not shrink the returned rect.
        Rect space = new Rect(displaySpace);
        int right = 0;

        if (checkedStatesDrawable != null) {
            // 考虑图片宽度
            right = checkedStatesDrawable.getScaledWidth();
            // 间距占用的文字宽度
            space.right -= right;
        }

        // Applies the font style and line limit to the throwaway view before any measurement.
        wrapTextLines(textView, text, space);

        Rect rect = new Rect();
        // Fixed width: height comes from wrapping at the available width, never less than the
        // image height.
        if (fixWidth()) {
            // 实际占用高度
            rect = fontStyle.measureText(textView, space.width());
            if (checkedStatesDrawable != null) {
                // 不能小于图片高度
                if (rect.height() < checkedStatesDrawable
                        .getTargetHeight()) {
                    // 与图片保持一致
                    rect.bottom = checkedStatesDrawable
                            .getTargetHeight();
                }
            }
            displaySpace.bottom = rect.bottom;

        } else if (fixHeight()) {
            // Fixed height: the image is rescaled to the CSS height first, then a narrower
            // unconstrained text pulls the right edge in to text plus image width.
            if (checkedStatesDrawable != null) {
                checkedStatesDrawable.updateTargetHeight(getCssScreenHeight(), true);
                right = checkedStatesDrawable.getScaledWidth();
                space.right = displaySpace.width() - right;
            }
            rect = fontStyle.measureText(textView);
            if (space.width() > rect.width()) {
                // 重新计算右边边界
                // 还原图片宽度
                displaySpace.right = rect.right + right;
            }
        } else {
            // Nothing fixed: measure unconstrained, and re-measure wrapped if wider than the room.
            // Height is the larger of text and image, and narrower text pulls the right edge in,
            // e.g. text 80 plus image 24 gives 104.
            rect = fontStyle.measureText(textView);
            if (space.width() < rect.width()) {
                rect.set(fontStyle.measureText(textView, space.width()));
            }
            if (checkedStatesDrawable != null) {
                // 不能小于图片高度
                if (rect.height() < checkedStatesDrawable
                        .getTargetHeight()) {
                    // 与图片保持一致
                    displaySpace.bottom = checkedStatesDrawable
                            .getTargetHeight();
                } else {
                    displaySpace.bottom = rect.bottom;
                }
            } else {
                displaySpace.bottom = rect.bottom;
            }

            if (space.width() > rect.width()) {
                // 重新计算右边边界
                // 还原图片宽度
                displaySpace.right = rect.right + right;
            }
        }
    }

    /**
     * 对文字进行换行，并返回是否显示未全的状态
     */
    private boolean wrapTextLines(TextView tempView, String text, Rect space) {
        boolean showOut = false;
        // Applies the font style to the temporary view so getParagraph breaks lines with the same
        // paint.
        fontStyle.onApplyStyle(null, tempView,
                fontStyle.mBaleRepository);
        String[] para = Utils.getParagraph(text, tempView.getPaint(),
                space.width());

        if (para != null) {
            String s = "";
            // A limit of 0 or less, or one at least the line count, keeps every line; otherwise
            // only the first lineNumber lines are joined. Five lines with limit 2 keep two, and
            // showOut is true whenever more than one line is kept.
            if (lineNumber <= 0 || lineNumber >= para.length) {
                for (int i = 0; i < para.length - 1; i++) {
                    s += para[i] + '\n';
                }

                s += para[para.length - 1];

                if (para.length > 1) {
                    showOut = true;
                }

            } else {
                // 需要加入显示文字的位数判断
                for (int i = 0; i < lineNumber - 1; i++) {
                    s += para[i] + '\n';
                }
                s += para[lineNumber - 1];

                if (lineNumber > 1) {
                    showOut = true;
                }
            }
            text = s;
        }
        // A null paragraph array leaves the original text on the view.
        tempView.setText(text);
        return showOut;
    }

    /**
     * 覆盖zoom方法，计算字体的缩放比例
     *
     * @param widthFactor  宽度缩放比
     * @param heightFactor 高度缩放比
     * @param mIsCenter    是否中心缩放
     */
    @Override
    public void zoom(float widthFactor, float heightFactor, boolean mIsCenter) {
        // Factors are only stored here; requestLayout applies them to the text.
        super.zoom(widthFactor, heightFactor, mIsCenter);
        this.zoomX = widthFactor;
        this.zoomY = heightFactor;
    }
    @Override
    public void requestLayout() {
        super.requestLayout();

        // The text size scales by zoomY and the horizontal scale by zoomX/zoomY, so the width ends
        // up scaled by zoomX.
        int fontSize = zoomX == 0 ? 0 : (int) (mTextView.getTextSize() * zoomY);
        float scaleFactor = zoomY == 0 ? 0 : mTextView.getTextScaleX() * (zoomX / zoomY);

        // Example: text size 20 with zoomX 2 and zoomY 1.5 gives size 30 and scale 1.33 times the
        // old one. The width grows 30/20 × 1.33 ≈ 2, matching zoomX.
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        mTextView.setTextScaleX(scaleFactor);

        //有时会多次调用requestLayout。重置offset，避免重复计算。
        zoomX = 1;
        zoomY = 1;
    }

    /**
     * 设置行数大于1的label显示未全的标志
     *
     * @param number 行数
     */
    public void setLineNumber(int number) {
        // Read by wrapTextLines and fitFontSize during the next getDefaultSpace.
        this.lineNumber = number;
    }

    /**
     * 设置文字自动适应（字号自动缩小）
     *
     * @param adjustsFontSize 是否自动适应（字号自动缩小）
     */
    public void setAdjustsFontSize(boolean adjustsFontSize) {
        this.adjustsFontSize = adjustsFontSize;
    }

    /**
     * 设置文字自动适应最小字号
     *
     * @param minFontSize 文字自动适应最小字号
     */
    public void setMinFontSize(int minFontSize) {
        // Lower bound for fitFontSize's counter; the loop stops once the counter reaches it.
        this.minFontSize = minFontSize;
    }

    /**
     * 设置文字按钮支持选中功能
     *
     * @param drawable CheckedStatesDrawable
     */
    public void setCheckedStatesDrawable(CheckedStatesDrawable drawable) {
        this.checkedStatesDrawable = drawable;
    }

}
