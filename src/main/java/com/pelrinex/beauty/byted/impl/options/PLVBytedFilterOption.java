/*
 * Builds a static table of filter options from embedded JSON when the class is loaded. Each
 * top-level numeric key becomes an order number, and its inner pair gives the pinyin spelling name
 * and the Chinese display name. The static block first creates a no-effect option and installs it
 * as the base class's NO_EFFECT_OPTION, then fills the table. get and initByKey extract an order
 * number from a key with two regex replacements, then use it to find the cached option or its
 * icon.
 */
package com.pelrinex.beauty.byted.impl.options;

import android.util.SparseArray;

import androidx.annotation.Nullable;

import com.pelrinex.beauty.api.options.PLVFilterOption;
import com.pelrinex.beauty.byted.R;
import com.pelrinex.beauty.byted.impl.enums.PLVBytedFilterIconMap;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PLVBytedFilterOption extends PLVFilterOption {
    /**
     * 滤镜配置JSON，key 为滤镜顺序号，值为 { 拼音名: 中文名 }
     */
    private static final String FILTER_JSON =
            "{\n" +
                    "  \"1\": { \"baixi\": \"白皙\" },\n" +
                    "  \"2\": { \"naiyou\": \"奶油\" },\n" +
                    "  \"3\": { \"yangqi\": \"氧气\" },\n" +
                    "  \"4\": { \"jiegeng\": \"桔梗\" },\n" +
                    "  \"5\": { \"luolita\": \"洛丽塔\" },\n" +
                    "  \"6\": { \"mitao\": \"蜜桃\" },\n" +
                    "  \"7\": { \"makalong\": \"马卡龙\" },\n" +
                    "  \"8\": { \"paomo\": \"泡沫\" },\n" +
                    "  \"9\": { \"yinghua\": \"樱花\" },\n" +
                    "  \"10\": { \"musi\": \"慕斯\" },\n" +
                    "  \"11\": { \"wuyu\": \"物语\" },\n" +
                    "  \"12\": { \"beihaidao\": \"北海道\" },\n" +
                    "  \"13\": { \"riza\": \"日杂\" },\n" +
                    "  \"14\": { \"xiyatu\": \"西雅图\" },\n" +
                    "  \"15\": { \"jingmi\": \"静谧\" },\n" +
                    "  \"16\": { \"jiaopian\": \"胶片\" },\n" +
                    "  \"17\": { \"nuanyang\": \"暖阳\" },\n" +
                    "  \"18\": { \"jiuri\": \"旧日\" },\n" +
                    "  \"19\": { \"hongchun\": \"红唇\" },\n" +
                    "  \"20\": { \"julandiao\": \"橘蓝调\" },\n" +
                    "  \"21\": { \"tuise\": \"褪色\" },\n" +
                    "  \"22\": { \"heibai\": \"黑白\" },\n" +
                    "  \"23\": { \"wenrou\": \"温柔\" },\n" +
                    "  \"24\": { \"lianaichaotian\": \"恋爱超甜\" },\n" +
                    "  \"25\": { \"chujian\": \"初见\" },\n" +
                    "  \"26\": { \"andiao\": \"暗调\" },\n" +
                    "  \"27\": { \"naicha\": \"奶茶\" },\n" +
                    "  \"28\": { \"soft\": \"soft\" },\n" +
                    "  \"29\": { \"xiyang\": \"夕阳\" },\n" +
                    "  \"30\": { \"lengyang\": \"冷氧\" },\n" +
                    "  \"31\": { \"haibianrenxiang\": \"海边人像\" },\n" +
                    "  \"32\": { \"gaojihui\": \"高级灰\" },\n" +
                    "  \"33\": { \"haidao\": \"海岛\" },\n" +
                    "  \"34\": { \"qianxia\": \"浅夏\" },\n" +
                    "  \"35\": { \"yese\": \"夜色\" },\n" +
                    "  \"36\": { \"hongzong\": \"红棕\" },\n" +
                    "  \"37\": { \"qingtou\": \"清透\" },\n" +
                    "  \"38\": { \"ziran2\": \"自然\" },\n" +
                    "  \"39\": { \"suda\": \"苏打\" },\n" +
                    "  \"40\": { \"jiazhou\": \"加州\" },\n" +
                    "  \"41\": { \"shise\": \"食色\" },\n" +
                    "  \"42\": { \"chuanwei\": \"川味\" },\n" +
                    "  \"43\": { \"meishijiaopian\": \"美式胶片\" },\n" +
                    "  \"44\": { \"hongsefugu\": \"红色复古\" },\n" +
                    "  \"45\": { \"lvtu\": \"旅途\" },\n" +
                    "  \"46\": { \"nuanhuang\": \"暖黄\" },\n" +
                    "  \"47\": { \"landiaojiaopian\": \"蓝调胶片\" }\n" +
                    "}";

    /**
     * 全局滤镜选项缓存，以滤镜顺序号为索引
     */
    private static SparseArray<PLVBytedFilterOption> filterOptions;
    /**
     * Not stored in filterOptions, whose numbers run from 1 to 47. get("yuantu") parses to 0 and
     * returns null.
     */
    public final static PLVBytedFilterOption NO_EFFECT_OPTION;
    /**
     * The pinyin part of a JSON pair, fixed at construction.
     */
    private final String spellingName;

    static {
        // An anonymous subclass whose instance initializer runs after the private constructor and
        // sets the inherited key and icon fields directly.
        NO_EFFECT_OPTION = new PLVBytedFilterOption("原图", "yuantu") {
            {
                key = "yuantu";
                iconDrawableId = R.drawable.plv_filter_icon_no_effect;
            }
            @Override
            public boolean canAdjustIntensity() {
                return false;
            }
        };
        // Base-class code sees this instance only after this class's static initializer has run.
        PLVFilterOption.NO_EFFECT_OPTION = NO_EFFECT_OPTION;
        initGlobalMapping();
    }

    private PLVBytedFilterOption(String name, String spellingName) {
        this.name = name;
        this.spellingName = spellingName;
    }

    /**
     * Private and throwing, so instances can only come from the two-argument constructor inside
     * this class.
     */
    private PLVBytedFilterOption() {
        throw new UnsupportedOperationException("禁止调用无参构造函数");
    }

    /**
     * 已知一个滤镜选项，为其设置 key 和图标
     * @param key 滤镜选项的key，调用 getKey 方法返回的字符串格式
     */
    public void initByKey(String key) {
        // The key is stored exactly as given; only the icon depends on the extracted number.
        this.key = key;
        this.iconDrawableId = PLVBytedFilterIconMap.FILTER_KEY_DRAWABLE_ID_MAP.get(extractFilterOrderNumber(key));
    }

    /**
     * 按照传入的key得到对应的 {@link PLVBytedFilterOption} 对象
     * @param key 滤镜选项的key，调用 getKey 方法返回的字符串格式
     * @return 滤镜选项对象
     */
    @Nullable
    public static PLVBytedFilterOption get(String key) {
        // Returns null for any number without an entry, including 0 from an unparsable key.
        if (filterOptions == null) return null;
        return filterOptions.get(extractFilterOrderNumber(key));
    }



    //region filterOptions 缓存
    private static void initGlobalMapping() {
        // Clears an existing array instead of replacing it, so a repeated call rebuilds the same
        // table rather than adding to it.
        if (filterOptions == null) {
            filterOptions = new SparseArray<>();
        } else {
            filterOptions.clear();
        }
        // If FILTER_JSON fails to parse, the constructor throws before any put, leaving the table
        // empty so every get returns null.
        try {
            JSONObject jsonObject = new JSONObject(FILTER_JSON);
            for (Iterator<String> it = jsonObject.keys(); it.hasNext();){
                String key = it.next();
                JSONObject filterJson = jsonObject.optJSONObject(key);
                PLVBytedFilterOption option = parseFilterOption(filterJson);
                // A non-numeric key would parse to 0. A repeated order number overwrites the
                // earlier entry.
                int filterOrderNum = parseInt(key);
                if (option != null) {
                    filterOptions.put(filterOrderNum, option);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    private static PLVBytedFilterOption parseFilterOption(JSONObject filterJson) {
        // An entry whose value is not an object, or is an empty object, yields null and is skipped
        // by the caller.
        if (filterJson == null || filterJson.length() == 0) {
            return null;
        }
        // Returns on the first pair, so only one pair per entry is used. If an entry held several,
        // the one chosen would depend on the iteration order of keys().
        for(Iterator<String> it = filterJson.keys(); it.hasNext(); ){
            String key = it.next();
            String filterChName = filterJson.optString(key);
            PLVBytedFilterOption filterOption = new PLVBytedFilterOption(filterChName, key);
            return filterOption;
        }
        return null;
    }

    /**
     * The first replacement removes everything up to the first underscore, and the second removes
     * from the next underscore to the end. For example, "a_3_b" becomes "3_b" and then "3", giving
     * the yangqi icon; "3" stays "3"; "a_b_3" becomes "b" and parses to 0.
     */
    private static int extractFilterOrderNumber(String key) {
        // 取第一个下划线之后、下一个下划线之前的部分作为顺序号
        return parseInt(key.replaceFirst("^.*?_", "").replaceFirst("_.*?$", ""));
    }
    /**
     * On failure it prints the stack trace and returns 0, the same number the icon map uses for no
     * effect.
     */
    private static int parseInt(String intStr) {
        try {
            return Integer.parseInt(intStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }
    //endregion
}
