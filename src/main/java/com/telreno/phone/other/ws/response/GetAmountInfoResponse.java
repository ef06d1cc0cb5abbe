/*
 * Maps a reply that lists amount rows per currency. The optional back element holds separate HKD,
 * USD and CNY lists, and each row is read from its amount and valid attributes. The outer getters
 * reach through back and return null, not an empty list, when back is missing or a currency list
 * is absent, so callers must null-check.
 */
package com.telreno.phone.other.ws.response;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class GetAmountInfoResponse extends BaseResponse {
    @Element(required = false)
    private Back back;

    public Back getBack() {
        return back;
    }

    public static class Back {

        @ElementList(required = false, name = "HKD")
        private List<Row> hkd;
        @ElementList(required = false, name = "USD")
        private List<Row> usd;
        @ElementList(required = false, name = "CNY")
        private List<Row> cny;
    }

    /**
     * Both attributes are optional, so either getter may return null for a row.
     */
    public static class Row {
        @Attribute(required = false)
        private String amount;
        @Attribute(required = false)
        private String valid;

        public String getAmount() {
            return amount;
        }

        public String getValid() {
            return valid;
        }
    }

    public List<Row> getHkd() {
        return back == null ? null : back.hkd;
    }

    public List<Row> getUsd() {
        return back == null ? null : back.usd;
    }

    public List<Row> getCny() {
        return back == null ? null : back.cny;
    }
}
