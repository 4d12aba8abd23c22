/*
 * Holds one pickup point's image, name, address and phone, plus an int is_default.
 */
package com.cyvolin.yalong.bean;

// 自提点地址Bean
public class StoreAddressBean {

    public String store_img;
    public String store_name;
    public String store_address;
    public String store_phone;
    public int is_default;
}
