/*
 * Constants for the bluetooth code: a scan duration in milliseconds and a 16-hex-digit power
 * command.
 */
package com.ixreno.support;

public class AppConfig {
    // 默认扫描时间（毫秒）
    public static final long DEFAULT_SCAN_TIME = 10000;
    // 获取电量指令
    public static final String CODE_GET_POWER = "0460000000000000";
}
