/*
 * Holds fixed payment-service merchant identifiers and key strings as public constants that other
 * code reads directly; nothing here computes.
 */
package com.telreno.phone.other.alipay;

public final class Keys {

	// 合作商户ID
	public static final String DEFAULT_PARTNER = "YOUR_PARTNER_ID";

	//卖家支付宝账号
    public static final String DEFAULT_SELLER = "seller@shop.example";

    // 商户私钥
    public static final String PRIVATE = "YOUR_PRIVATE_KEY";

    // 支付宝公钥
    public static final String PUBLIC = "";

}
