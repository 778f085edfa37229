package com.xd.xystudy.model;

/**
 * 关闭课件事件
 */
public class FinishEvent {
}
