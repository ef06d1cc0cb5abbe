/*
 * Maps a reply listing balances per service function, where each Fun entry gives a type name,
 * group id, name, balance, expiry and auto-recharge flag as plain strings.
 */
package com.telreno.phone.other.ws.response;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

public class SelectFunBalanceResponse extends BaseResponse {
    /**
     * Type names a Fun entry's TypeName can be compared with; parsing never checks values against
     * them.
     */
    public static final String TYPE_NAME_VOIP = "Voip";
    public static final String TYPE_NAME_SMS = "SMS";
    public static final String TYPE_NAME_CALLBACK = "CallBack";
    /**
     * Values for the AutoRecharge element; any other string is kept as read.
     */
    public static final String AUTO_RECHARGE_YES = "Y";
    public static final String AUTO_RECHARGE_NO = "N";

    /**
     * The back element is read as a list whose entries are Fun elements.
     */
    @ElementList(required = false, name = "back")
    private List<Fun> back;

    /**
     * Never returns null: a missing back yields a fresh empty list, so callers can iterate
     * directly, and adding to that list does not change the response.
     */
    public List<Fun> getFun() {
        return back == null ? new ArrayList<Fun>(0) : back;
    }

    /**
     * No strict = false here, so under Simple XML's strict default an unknown child element inside
     * a Fun entry makes the read fail, while missing children just leave null fields.
     */
    @Root(name = "Fun")
    public static class Fun {
        //VOIP SMS CallBack
        @Element(required = false, name = "TypeName")
        private String typeName;
        @Element(required = false, name = "FunGroupID")
        private String funGroupId;
        @Element(required = false, name = "FunName")
        private String funName;
        @Element(required = false, name = "FunBalance")
        private String funBalance;
        @Element(required = false, name = "ExpiryDate")
        private String expiryDate;
        //Y N
        @Element(required = false, name = "AutoRecharge")
        private String autoRecharge;


        public String getTypeName() {
            return typeName;
        }

        public String getFunGroupId() {
            return funGroupId;
        }

        public String getFunName() {
            return funName;
        }

        public String getFunBalance() {
            return funBalance;
        }

        public String getExpiryDate() {
            return expiryDate;
        }

        public String getAutoRecharge() {
            return autoRecharge;
        }
    }

}
