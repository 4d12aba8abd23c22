/*
 * Holds one postal address as public fields with no logic; any field not set keeps Java's default
 * value.
 */
package com.cyvolin.yalong.bean;

// 地址Bean
public class AddressBean {
    public int id;
    public String name;
    public String postcode;
    public String province;
    public String city;
    public String county;
    public String detail;
    public String phone;
    public int isDefault;
}
