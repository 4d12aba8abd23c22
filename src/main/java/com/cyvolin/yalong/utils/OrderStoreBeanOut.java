package com.cyvolin.yalong.utils;

import java.util.List;

/**
 * One order of an order list, with its items in trade_list.
 */
public class OrderStoreBeanOut {
	/** 1 for a deposit order, 2 for full payment ("storeType"). */
	public int storeType;
	/** The whole order object as JSON text, handed on to the pay screen. */
	public String order_info;
	/** Order number shown on the row ("outOrderNo"). */
	public String order_num;
	/** "postcode" of the order. */
	public String orderCode;
	/** Number of pieces ("quantity"), shown as 共N件. */
	public String order_trade_num;
	/** Order status ("status"). */
	public int order_statue;
	/** 0 none, 1 refund in progress, anything else refunded ("refundStatus"). */
	public int refundStatus;
	/** 0 while the order is not printed yet ("printFlag"). */
	public int printFlag;
	/** Refunded amount ("refundMoney"). */
	public String refundMoney;
	/** Order id ("id"). */
	public int order_id;
	/** Amount to pay ("actualPrice"). */
	public double order_total_money;
	/** Deposit ("depositPrice"). */
	public double order_weit_pay_monew;
	/** Items of the order. */
	public List<OrderStoreBeanIn> trade_list;
}
