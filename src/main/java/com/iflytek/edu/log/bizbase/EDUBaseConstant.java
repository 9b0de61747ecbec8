package com.iflytek.edu.log.bizbase;

/**
 * 各模块常量的公共父类，模块常量类继承它
 */
public class EDUBaseConstant {
}
