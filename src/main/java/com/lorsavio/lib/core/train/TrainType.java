package com.lorsavio.lib.core.train;

/**
 * The three kinds of training material; BJTrainAdapter picks its row style by the name.
 */
public enum TrainType {
    /**
     * 常见问题
     */
    faq,
    /**
     * 视频
     */
    video,
    /**
     * 图文资料
     */
    image
}
