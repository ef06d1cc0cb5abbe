/*
 * Maps a recharge reply whose optional back element carries the user balance as a BigDecimal and
 * the expiry as a Date.
 */
package com.telreno.phone.other.ws.response;

import java.math.BigDecimal;
import java.util.Date;

import org.simpleframework.xml.Element;

public class PaypalRechargeResponse extends BaseResponse {


    @Element(required = false)
    private Back back;


    public Back getBack() {
        return back;
    }

    /**
     * Returns zero without back, but null when back exists and has no userbalance element.
     */
    public BigDecimal getUserBalance() {
        return back == null ? new BigDecimal(0) : back.userBalance;
    }

    /**
     * Returns Date(0), the epoch instant, without back; null when back lacks expirydate.
     */
    public Date getExpiryDate() {
        return back == null ? new Date(0) : back.expiryDate;
    }


    @SuppressWarnings("unused")
    public static class Back {

        @Element(name = "userbalance", required = false)
        private BigDecimal userBalance;

        @Element(name = "expirydate", required = false)
        private Date expiryDate;


    }


}
