/*
 * Tracks which of count segments of a timed range have been watched. Six segment flags are packed
 * into the low bits of each byte of bits, and each byte is written as one character of VALUE_MAP.
 * setRanger fixes the time range and a scale that widens each mark. setCompletePoint maps a time
 * to segment indices and sets their flags, while getPercent, getString and isCompleted read the
 * flags back. reset(String, int) restores flags from such a string, and combin ORs in another
 * instance's flags.
 */
package com.alvilix.common.player;

public class PlayerCoverage {
    public static final int MAX_COUNT = 200;
    public static final String VALUE_MAP = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-=";
    /**
     * Segment s lives in bit s % 6 of bits[s / 6]; 50 bytes give 300 flag slots, so any count
     * below MAX_COUNT fits.
     */
    public byte[] bits = new byte[50];
    public long beginTime;
    public long endTime;

    public int scale = 0;  // 当收到学习进度时，按照学习倍率（scale）将当前进度点之后的区间也标记为已学习。

    public int count;

    public PlayerCoverage(int count) {
        if (reset(count)) {
            return;
        }
        this.count = 0;
        for (byte b : bits) {
            b = 0;
        }
        beginTime = 0;
        endTime = 0;
        scale = 0;
    }

    public PlayerCoverage(String initValue, int count) {
        if (reset(initValue, count)) {
            return;
        }
        this.count = 0;
        for (byte b : bits) {
            b = 0;
        }
        beginTime = 0;
        endTime = 0;
        scale = 0;
    }

    public PlayerCoverage(PlayerCoverage initObject) {
        count = initObject.count;
        for (int i = 0; i < bits.length; i++) {
            bits[i] = initObject.bits[i];
        }
        beginTime = initObject.beginTime;
        endTime = initObject.endTime;
        scale = initObject.scale;
    }

    /**
     * Values 0 to 63 map to the character at that index; values of 64 or more fall back to the
     * first character.
     */
    public char ConvertValue2Char(byte value) {
        if (value >= VALUE_MAP.length())
            return VALUE_MAP.charAt(0);
        return VALUE_MAP.charAt(value);
    }

    /**
     * Inverse of ConvertValue2Char: for example 'A' gives 26 and '0' gives 52, and characters
     * outside VALUE_MAP decode as 0.
     */
    public byte ConvertChar2Value(char v) {
        if (v >= 'a' && v <= 'z') {
            return (byte) (v - 'a');
        }
        if (v >= 'A' && v <= 'Z') {
            return (byte) (v - 'A' + 26);
        }
        if (v >= '0' && v <= '9') {
            return (byte) (v - '0' + 52);
        }
        if (v == '-') {
            return (byte) 62;
        }
        if (v == '=') {
            return (byte) 63;
        }
        return 0;
    }

    public boolean combin(PlayerCoverage coverage) {
        if (coverage.getCount() <= 0) {
            return false;
        }
        // Rounds the larger count up to whole bytes: counts of 100 and 40 give (100 + 5) / 6 = 17
        // bytes to OR. Only flags change; count and range stay as they were.
        int byteSize = (Math.max(count, coverage.getCount()) + 6 - 1) / 6;
        for (int i = 0; i < byteSize; i++) {
            bits[i] |= coverage.bits[i];
        }
        return true;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public int getCount() {
        return count;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getPercent() {
        if (count <= 0) {
            return 0;
        }
        int achieved = 0;
        for (int s = 0; s < count; s++) {
            // Integer division truncates the result: 37 of 100 flags gives 37, and 2 of 3 gives
            // 66.
            if (0 != (bits[s / 6] & (1 << (s % 6)))) {
                achieved++;
            }
        }
        return 100 * achieved / count;
    }

    public String getString() {
        // One character per six segments, rounded up, so count 100 yields a 17-character string.
        int byteCount = (count + 6 - 1) / 6;
        StringBuilder builder = new StringBuilder(byteCount);
        for (int i = 0; i < byteCount; i++) {
            builder.append(ConvertValue2Char(bits[i]));
        }
        return builder.toString();
    }

    public boolean isCompleted(int position) {
        // No position counts as watched until setRanger has given a range with distinct ends.
        if (beginTime == endTime) {
            return false;
        }

        if (count <= 0 || position < 0 || position >= count) {
            return false;
        }

        if (0 != (bits[position / 6] & (1 << (position % 6)))) {
            return true;
        }
        return false;
    }

    public boolean isRangerNull() {
        return beginTime == endTime;
    }

    public boolean reset(int count) {
        // Returns false without touching state when count is MAX_COUNT or more; otherwise it
        // clears flags and range but keeps scale.
        if (count >= MAX_COUNT) {
            return false;
        }
        this.count = count;
        for (int i = 0; i < bits.length; i++) {
            bits[i] = 0;
        }
        beginTime = 0;
        endTime = 0;
        return true;
    }

    public boolean reset(String initValue, int count) {
        if (count >= MAX_COUNT) {
            return false;
        }
        this.count = count;
        for (int i = 0; i < bits.length; i++) {
            bits[i] = 0;
        }
        // Characters beyond the 50th are ignored; each character restores one byte of six flags.
        int length = Math.min(initValue.length(), bits.length);
        for (int i = 0; i < length; i++) {
            bits[i] = ConvertChar2Value(initValue.charAt(i));
        }
        beginTime = 0;
        endTime = 0;
        return true;
    }

    // 试图标记指定学习进度以及周边已学习区域，返回是否有相应标记修改
    public boolean setCompletePoint(long position) {
        if (beginTime == endTime || count <= 0) {
            return false;
        }
        if (position < beginTime || position > endTime) {    // 参数超出范围
            return false;
        }

        // 计算最小位置点（步进为1）
        long totalTime = endTime - beginTime;
        // Maps a time onto segment indices. With range 0 to 60000 and count 100, position 30000
        // gives 50 for both; the end of the range marks the last segment, count - 1.
        int position1 = (int) Math.min(((position - beginTime) * count) / totalTime, count - 1);
        // position2 is the segment where the next millisecond falls, and segments position1 up to
        // position2 - 1 get flagged. In the example above, 30001 * 100 / 60000 truncates to 50.
        int position2 = (int) ((((position + 1) - beginTime) * count) / totalTime);

        // 按照学习速率计算标记范围
        position2 += scale;
        // The clamp keeps the loop inside count. With scale 3, the example above gives position2 =
        // 53 and flags segments 50 to 52.
        if (position2 >= count) {
            position2 = count;
        }

        // Equal indices would leave the loop below empty, so the single segment is flagged
        // directly.
        if (position1 == position2) {
            // 需要标记单点
            bits[position1 / 6] |= (1 << (position1 % 6));
        } else {
            // 需要标记区间
            for (int s = position1; s < position2; s++) {
                if (0 != (bits[s / 6] & (1 << (s % 6)))) {
                    // 已标记项
                } else {
                    // 缺省
                    bits[s / 6] |= (1 << (s % 6));
                }
            }
        }

        new StringBuilder().append("scale:").append(scale).append(",position1:").append(position1)
                .append(", position2:").append(position2);
        return true;
    }

    public boolean setRanger(long begin, long end) {
        if (end < begin) {
            return false;
        }
        beginTime = begin;
        endTime = end;

        // This compares end, not end - begin. An end of 120000 ms gives scale 5 - 2 = 3, and
        // ranges ending at five minutes or later get 0.
        if (end < 5 * 60 * 1000) {
            // 少于5分钟时，时长越短学习倍率越大
            scale = 5 - (int) (end / (60 * 1000));
        } else {
            scale = 0;
        }

        return true;
    }
}
