package com.syverio.client.core;

/**
 * 游戏接入时的配置类
 *
 * 用于保存一些需要游戏传递的值，这些值在游戏接入SDK的过程中固定‘不变’
 */

public class GameConfig {

    /**
     * 是否开启激活码, 默认不开启
     */
    public static boolean openActivationCode = false;
}
