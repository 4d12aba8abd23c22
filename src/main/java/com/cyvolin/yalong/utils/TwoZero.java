package com.cyvolin.yalong.utils;

import java.math.BigDecimal;

public class TwoZero {
	private BigDecimal price;
	/**
	 * 保留两位数字的构造方法
	 */
	public TwoZero(double proPrice){
		// valueOf goes through Double.toString, so 0.1 stays 0.1 rather than its binary expansion.
		this.price=BigDecimal.valueOf(proPrice);
	}
	/**
	 * 保留两位数字的方法
	 * @return
	 */
	public String SaveTwoZero(){
		// Rounds half up: 1.231 gives "1.23", 1.235 gives "1.24", and 2 gives "2.00".
		BigDecimal valueAll=price.setScale(2,BigDecimal.ROUND_HALF_UP);
		return valueAll + "";
	}	
	
	
	
	
}
