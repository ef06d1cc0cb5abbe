/*
 * Holds a list of phone entries, each with number, country code, account and online flag. The Gson
 * SerializedName on the account field maps it from the JSON key viviacc, while the other fields
 * are matched by their own names. No Simple XML annotations are used here, so only the inherited
 * result carries an XML mapping.
 */
package com.telreno.phone.other.ws.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PbkGetOnlineAccountResponse extends BaseResponse {

    private List<Phone> phoneList;

    /**
     * Returns null, not an empty list, when the input has no phoneList.
     */
    public List<Phone> getPhoneList() {
        return phoneList;
    }

    public static class Phone {

        private String phone;
        private String countryCode;
        @SerializedName("viviacc")
        private String telrenoAccount;
        /**
         * With Gson's default naming the key is isOnline; an absent key leaves it false.
         */
        private boolean isOnline;

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }

        public String getTelrenoAccount() {
            return telrenoAccount;
        }

        public void setTelrenoAccount(String telrenoAccount) {
            this.telrenoAccount = telrenoAccount;
        }

        public boolean isOnline() {
            return isOnline;
        }

        public void setOnline(boolean online) {
            isOnline = online;
        }
    }

}
