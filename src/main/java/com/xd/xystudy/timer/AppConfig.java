/*
 * Holds mutable static defaults that other code reads at run time: a startup mode, an alpha
 * factor, an encoded string, a server address, default login credentials and a config version.
 */
package com.xd.xystudy.timer;

public class AppConfig {

    //1默认
    public static int startupMode = 1;

    public static float alphaFactor = 0.7f;

    public static String encodedValue = "NDA0NjEzbm9kZXZpY2Vjd2F1dGhvcml6ZZ7n5+bj5+fq3+bg5efm5Of+5+bj4Obg5Yjm5uvl5ubrkeXm5uvl5uai6+Xm5uvl5uTm6+Xm5uDm6uvn6+fr5+DV5+vn6+fr583n5+bk5+U=";

    //默认服务地址
        public static String serverUrl = "http://203.0.113.1:7000";


     //默认账号
    public static String defaultUserName = "user";
    public static String defaultPassword="YOUR_PASSWORD";

    public static int configVersion=1;



}
