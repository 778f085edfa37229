package com.xd.xystudy.model;

/**
 * 账户验证事件
 */
public class AccountVerifyEvent {
}
