package com.xd.xystudy.model;

/**
 * 刷新用户事件
 */
public class RefreshUserEvent {
}
