/*
 * Holds a name and a bubble string for one item, with plain getters and setters for both fields.
 */
package com.cyvolin.yalong.fragment;

class UserItem {
	String itemName;
	String itemBubble;
	
	UserItem(String name, String bubble){
		super();
		this.itemName = name;
		this.itemBubble = bubble;
	}
	
	public void setName(String name){
		itemName = name;
	}
	public String getName(){
		return itemName;
	}
	public void setBubble(String bubble){
		itemBubble = bubble;
	}
	public String getBubble(){
		return itemBubble;
	}
}
