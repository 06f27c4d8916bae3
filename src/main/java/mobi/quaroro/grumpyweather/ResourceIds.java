/*
 * Mirrors styleable attributes as int tables, each paired with constants that give an attribute's
 * position in its table. A table is passed to obtainStyledAttributes, and its constants index the
 * returned TypedArray.
 */
package mobi.quaroro.grumpyweather;

/**
 * Styleable attribute ids and their indices.
 */
public final class ResourceIds {
    public static final class AttrIds {
            /**
             * Each table lists attribute ids, and each index constant below is a position in its
             * own table.
             */
            public final static int[] AdsAttrs = {0x7f010001, 0x7f010002, 0x7f010003};
            public final static int[] LoadingImageView = {0x7f010004, 0x7f010005, 0x7f010006};
            public final static int[] SignInButton = {0x7f010007, 0x7f010008, 0x7f010009};
            /**
             * Both fontable tables hold the same single attribute id, so one font attribute serves
             * buttons and text views alike, and both of their index constants are 0.
             */
            public final static int[] mobi_quaroro_grumpyweather_FontableButton = {0x7f010000};
            public final static int[] mobi_quaroro_grumpyweather_FontableTextView = {0x7f010000};
            
            public static final int AdsAttrs_adSize = 0x0;
            public static final int AdsAttrs_adSizes = 0x1;
            public static final int AdsAttrs_adUnitId = 0x2;
            /**
             * The LoadingImageView positions do not follow the order in which the names are
             * listed: circleCrop is at 2 and imageAspectRatioAdjust is at 0, so read them through
             * these constants.
             */
            public static final int LoadingImageView_circleCrop = 0x2;
            public static final int LoadingImageView_imageAspectRatio = 0x1;
            public static final int LoadingImageView_imageAspectRatioAdjust = 0x0;
            public static final int SignInButton_buttonSize = 0x0;
            public static final int SignInButton_colorScheme = 0x1;
            public static final int SignInButton_scopeUris = 0x2;
            public static final int mobi_quaroro_grumpyweather_FontableButton_font = 0x0;
            public static final int mobi_quaroro_grumpyweather_FontableTextView_font = 0x0;
    }
}
