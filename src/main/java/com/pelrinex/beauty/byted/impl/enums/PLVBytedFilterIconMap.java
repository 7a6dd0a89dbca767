/*
 * Maps filter order numbers to drawable resource IDs for filter icons.
 * PLVBytedFilterOption.initByKey reads it with the number it extracts from a key, and
 * SparseArray.get returns null for any number without an entry.
 */
package com.pelrinex.beauty.byted.impl.enums;

import android.util.SparseArray;

import com.pelrinex.beauty.byted.R;

/**
 * 静态工具类，纯静态，禁止调用构造函数
 */
public class PLVBytedFilterIconMap {
    private PLVBytedFilterIconMap() {
    }

    /**
     * Only eleven order numbers have icons. Entry 0 holds the no-effect icon, and 0 is also what
     * PLVBytedFilterOption.parseInt returns for a key it cannot parse, so such keys get this icon.
     */
    public static final SparseArray<Integer> FILTER_KEY_DRAWABLE_ID_MAP = new SparseArray<Integer>(16) {{
        put(0, R.drawable.plv_filter_icon_no_effect);
        put(3, R.drawable.plv_filter_icon_yangqi);
        put(6, R.drawable.plv_filter_icon_mitao);
        put(9, R.drawable.plv_filter_icon_yinghua);
        put(10, R.drawable.plv_filter_icon_musi);
        put(11, R.drawable.plv_filter_icon_wuyu);
        put(16, R.drawable.plv_filter_icon_jiaopian);
        put(23, R.drawable.plv_filter_icon_wenrou);
        put(25, R.drawable.plv_filter_icon_chujian);
        put(30, R.drawable.plv_filter_icon_lengyang);
        put(35, R.drawable.plv_filter_icon_yese);
    }};
}
