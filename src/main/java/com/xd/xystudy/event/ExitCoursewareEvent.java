package com.xd.xystudy.event;

/**
 * 退出课件事件
 */
public class ExitCoursewareEvent {
}
