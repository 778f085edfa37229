package com.xd.xystudy.model;

/**
 * A对象
 */
public class ModelA {
}
