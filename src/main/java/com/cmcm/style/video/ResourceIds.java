/*
 * Attribute-id arrays for each custom view or widget, each paired with index constants for its
 * entries. Every index constant must equal the position of its attribute in the sibling array, and
 * reordering an array without renumbering shifts every later lookup.
 */
package com.cmcm.style.video;

/**
 * styleable 属性索引与属性id数组
 */
public final class ResourceIds {
    /**
     * Each group pairs a Name array with Name_attr indices starting at 0, in array order.
     */
    public static final class Styleable {
        public static final int AlarmWidget_showType = 0;
        /**
         * The array has one entry, so showType is index 0.
         */
        public static final int[] AlarmWidget = { R.attr.showType, };

        public static final int StyleTextView_font = 0;
        /**
         * A single entry, so font is at index 0.
         */
        public static final int[] StyleTextView = { R.attr.font,};

        public static final int ThemeClockView_boxImage = 0;
        public static final int ThemeClockView_coverImage = 1;
        public static final int ThemeClockView_hourImage = 2;
        public static final int ThemeClockView_minuteImage = 3;
        public static final int ThemeClockView_secondImage = 4;
        public static final int ThemeClockView_smoothRotate = 5;
        /**
         * Six entries: hourImage is at index 2, and smoothRotate is last at 5.
         */
        public static final int[] ThemeClockView = { R.attr.boxImage, R.attr.coverImage, R.attr.hourImage, R.attr.minuteImage, R.attr.secondImage, R.attr.smoothRotate, };

        public static final int ThemeNumberUnlockView_button0 = 0;
        public static final int ThemeNumberUnlockView_button1 = 1;
        public static final int ThemeNumberUnlockView_button2 = 2;
        public static final int ThemeNumberUnlockView_button3 = 3;
        public static final int ThemeNumberUnlockView_button4 = 4;
        public static final int ThemeNumberUnlockView_button5 = 5;
        public static final int ThemeNumberUnlockView_button6 = 6;
        public static final int ThemeNumberUnlockView_button7 = 7;
        public static final int ThemeNumberUnlockView_button8 = 8;
        public static final int ThemeNumberUnlockView_button9 = 9;
        public static final int ThemeNumberUnlockView_buttonBack = 10;
        public static final int ThemeNumberUnlockView_buttonDel = 11;
        public static final int ThemeNumberUnlockView_buttonBackground = 12;
        public static final int ThemeNumberUnlockView_numStyle = 13;
        public static final int ThemeNumberUnlockView_numberSound = 14;
        public static final int ThemeNumberUnlockView_verticalMargin = 15;
        public static final int ThemeNumberUnlockView_horizontalMargin = 16;
        public static final int ThemeNumberUnlockView_showDrawable = 17;
        public static final int ThemeNumberUnlockView_numberAnimator = 18;
        /**
         * Nineteen entries. button0 to button9 sit at indices 0 to 9, so digit d is index d.
         * buttonBack starts the remaining attributes at 10, and numberAnimator ends them at 18.
         */
        public static final int[] ThemeNumberUnlockView = { R.attr.button0, R.attr.button1, R.attr.button2, R.attr.button3, R.attr.button4, R.attr.button5, R.attr.button6,
                R.attr.button7, R.attr.button8, R.attr.button9, R.attr.buttonBack, R.attr.buttonDel, R.attr.buttonBackground, R.attr.numStyle, R.attr.numberSound,
                R.attr.verticalMargin, R.attr.horizontalMargin, R.attr.showDrawable, R.attr.numberAnimator, };

        public static final int ThemePatternUnlockView_type = 0;
        public static final int ThemePatternUnlockView_dot0 = 1;
        public static final int ThemePatternUnlockView_dot1 = 2;
        public static final int ThemePatternUnlockView_dot2 = 3;
        public static final int ThemePatternUnlockView_dot3 = 4;
        public static final int ThemePatternUnlockView_dot4 = 5;
        public static final int ThemePatternUnlockView_dot5 = 6;
        public static final int ThemePatternUnlockView_dot6 = 7;
        public static final int ThemePatternUnlockView_dot7 = 8;
        public static final int ThemePatternUnlockView_dot8 = 9;
        public static final int ThemePatternUnlockView_lineColor = 10;
        public static final int ThemePatternUnlockView_patternSound = 11;
        public static final int ThemePatternUnlockView_flowDrawable = 12;
        public static final int ThemePatternUnlockView_patternAnimator = 13;
        public static final int ThemePatternUnlockView_isLineDrawUp = 14;
        /**
         * type takes index 0, so dot n is at n + 1; dot4 is 5. The array ends at isLineDrawUp,
         * index 14.
         */
        public static final int[] ThemePatternUnlockView = { R.attr.type, R.attr.dot0, R.attr.dot1, R.attr.dot2, R.attr.dot3, R.attr.dot4, R.attr.dot5, R.attr.dot6, R.attr.dot7,
                R.attr.dot8, R.attr.lineColor, R.attr.patternSound, R.attr.flowDrawable, R.attr.patternAnimator, R.attr.isLineDrawUp, };

        public static final int ThemeShaderView_fontPath = 0;
        public static final int ThemeShaderView_edgeColor = 1;
        public static final int ThemeShaderView_vertical = 2;
        /**
         * fontPath is index 0 here as in ThemeTextView and WeatherTextWidget. An index is valid
         * only with its own view's array.
         */
        public static final int[] ThemeShaderView = { R.attr.fontPath, R.attr.edgeColor, R.attr.vertical, };

        public static final int ThemeTextView_fontPath = 0;
        public static final int ThemeTextView_fixAlign = 1;
        /**
         * Two entries: fontPath at 0 and fixAlign at 1.
         */
        public static final int[] ThemeTextView =
                { R.attr.fontPath, R.attr.fixAlign};

        public static final int ThemeUnlockTip_horizontalImage = 0;
        public static final int ThemeUnlockTip_verticalImage = 1;
        /**
         * The horizontal image is at 0 and the vertical image at 1.
         */
        public static final int[] ThemeUnlockTip = { R.attr.horizontalImage, R.attr.verticalImage, };

        public static final int WeatherIconWidget_iconSet = 0;
        /**
         * One entry, so iconSet is index 0.
         */
        public static final int[] WeatherIconWidget = { R.attr.iconSet, };

        public static final int WeatherTextWidget_fontPath = 0;
        public static final int WeatherTextWidget_showDesc = 1;
        /**
         * showDesc follows fontPath, at index 1.
         */
        public static final int[] WeatherTextWidget = { R.attr.fontPath, R.attr.showDesc, };
    }
}
