package com.xd.xystudy.model;

/**
 * 登录成功事件
 */
public class LoginEvent {
}
