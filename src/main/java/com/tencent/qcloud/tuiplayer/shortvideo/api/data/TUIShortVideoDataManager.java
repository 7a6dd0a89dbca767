package com.tencent.qcloud.tuiplayer.shortvideo.api.data;

import androidx.annotation.Nullable;

import com.tencent.qcloud.tuiplayer.core.api.model.TUIVideoSource;

import java.util.List;

/**
 * Short video data manager interface, used to control the data of short video.
 * TUIShortVideoDataManager 数据管理器接口，用来做短视频列表的数据管理和控制。
 */
public interface TUIShortVideoDataManager {

    /**
     * Append the incremental short video list to the short video list.
     * 通过规则添加数据,当前页不变，列表内容新增。
     *
     * @param sources Incremental Added video list 增量添加视频列表
     * @param index   Index the list is inserted at 插入位置
     */
    void addRangeData(List<TUIVideoSource> sources, int index);

    /**
     * Append an video data to the short video list.
     * 通过规则添加一条数据，当前页不变，列表内容新增。
     *
     * @param source Added video information 添加视频信息
     * @param index  Index the data is inserted at 插入位置
     */
    void addData(TUIVideoSource source, int index);

    /**
     * Through the rules to replace the display of video data content
     * 通过规则替换显示视频资源内容
     *
     * @param source The video data model being replaced 被替换的视频数据模型
     * @param index  Index of the data replaced 被替换的位置
     */
    void replaceData(TUIVideoSource source, int index);

    /**
     * Replace the display video content according to the rules.
     *
     * @param sources The list of video models being replaced 被替换的视频数据模型列表
     * @param index   Index the replaced range starts at 替换起始位置
     */
    void replaceRangeData(List<TUIVideoSource> sources, int index);

    /**
     * According to the pageIndex obtain TUIVideoSource
     * <p>
     * 根据页码获取TUIVideoSource 数据
     *
     * @param pageIndex page index 页码
     * @return TUIVideoSource data TUIVideoSource 数据
     */
    @Nullable TUIVideoSource getDataByPageIndex(int pageIndex);

    /**
     * TUIVideoSource now in the video playlist data returns TUIVideoSource
     * 拿到当前处于视频播放列表中的数据返回TUIVideoSource
     *
     * @return TUIVideoSource data TUIVideoSource 数据
     */
    TUIVideoSource getCurrentModel();

    /**
     * Gets the page number of data for the current controlled video list.
     * 获取当前被控视频列表的数据的页码。
     *
     * @return Page number 页码
     */
    int getCurrentIndex();

    /**
     * Gets the total number of current controlled video list data.
     * 获取当前被控视频列表的数据总数。
     *
     * @return Data total 数据总数
     */
    int getCurrentDataCount();

    /**
     * Remove the data streams based on the list of indices.
     * 通过索引列表移除数据流。
     *
     * @param indexArray List of indexes to be removed 需要移除的索引列表
     */
    void removeDataByIndex(List<Integer> indexArray);

    /**
     * 移除指定索引的数据
     *
     * @param index index 索引
     */
    void removeData(int index);

    /**
     * 移除指定的范围内的数据
     *
     * @param index index 索引
     * @param count count 移除的个数
     */
    void removeRangeData(int index, int count);

}
