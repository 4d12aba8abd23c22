/*
 * Has the same four String fields as StoreAddressBean but no is_default field.
 */
package com.cyvolin.yalong.bean;

// 选中的自提点Bean
public class SelectStoreBean {
    public String store_img;
    public String store_name;
    public String store_address;
    public String store_phone;
}
