package com.xd.xystudy.model;

/**
 * B对象
 */
public class ModelB {
}
