/*
 * Plain holder pairing a second-level category id with its name.
 */
package com.cyvolin.yalong.bean;

public class SecondClassBean {
 public int second_class_id;
 public String second_class_name;
}
