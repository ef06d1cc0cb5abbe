/*
 * Holds the web-service endpoint table: each constant is a path relative to a server base, built
 * from the "api/" or "phonebook/" prefix plus a script name and a query template whose values sit
 * in braces. getUrl puts the scheme and host in front of one of these paths, filling the
 * placeholders is left to the caller, and the short constants named after a template give values
 * for its slots.
 */
package com.telreno.phone.other.ws;

public class WebServiceManager {

    /**
     * Each format has one %s for the host and ends in a slash, so the paths getUrl appends must
     * not start with one.
     */
    public final static String HTTPS_BASE_URL_FORMAT = "https://%s/";
    public final static String HTTP_BASE_URL_FORMAT = "http://%s/";
    /**
     * Default host name for getUrl's server argument; nothing in this class applies it
     * automatically.
     */
    public final static String DEFAULT_SERVER = "server.example";
    /**
     * Path prefixes: most endpoints sit under api/, while the PBK ones and ALIPAY_RECHARGE_URL sit
     * under phonebook/.
     */
    public final static String GENERAL_PART_URL = "api/";
    public final static String PHONEBOOK_PART_URL = "phonebook/";

    /**
     * Placeholder names match the query keys here, e.g. {sendtxt} for sendtxt; nothing in this
     * class encodes the values put into these templates.
     */
    public final static String SENDSMS_URL = GENERAL_PART_URL + "sendsms"
            + ".php?username={username}&userpwd={userpwd}&sendnum" +
            "={sendnum}&sendtxt={sendtxt}&smslength={smslength}";
    public final static String USERVERIFY_URL = GENERAL_PART_URL +
            "userVerify" +
            ".php?phone" +
            "={phone}&pwd={pwd}&md5value={md5value}&timezone={timezone}";
    public final static String GETPHONEID_URL = GENERAL_PART_URL + "GetPhoneID" +
            ".php?ios={ios}";
    /**
     * Named to pair with GETPHONEID_URL, whose only query slot is {ios}.
     */
    public final static String GETPHONEID_TYPE_ANDROID = "A";
    public final static String LOGINVERIFY_URL = GENERAL_PART_URL +
            "loginVerify" +
            ".php?username={username}&password={password}";

    public final static String GETREGSTATE_URL = GENERAL_PART_URL + "GetRegState" +
            ".php?phone" +
            "={phone}";
    /**
     * State strings named for GETREGSTATE_URL.
     */
    public final static String GETREGSTATE_STATE_ONLINE = "online";
    public final static String GETREGSTATE_STATE_OFFLINE = "offline";
    public final static String GETCLIENTINFO_NAME_TELRENO = "TelreNo";
    /**
     * In the last slots the key phoneid takes the placeholder {phoneId}, so substitution must use
     * the braced name, not the key.
     */
    public final static String GETCLIENTINFO_URL = GENERAL_PART_URL + "getclientinfo" +
            ".php?name" +
            "={name}&phone_model={phone_model}&phone_os={phone_os}&country={country}" +
            "&imei" +
            "={imei}&imsi={imsi}&access_net={access_net}&operators={operators}" +
            "&sdk_version={sdk_version}" +
            "&manufacture={manufacture}&phoneid={phoneId}&username={username}";
    public final static String ISVIVICALLUSER_URL = GENERAL_PART_URL +
            "isvivicalluser.php?phone={phone}";
    public final static String UPGRADE_URL = GENERAL_PART_URL + "UpGrade" +
            ".php?sys" +
            "={sys}&sysVer={sysVer}&softVer={softVer}&type={type}&lang={lang}" +
            "&source={source}";
    /**
     * UPGRADE_SYS_ANDROID and UPGRADE_TYPE_HYT are named for the {sys} and {type} slots of
     * UPGRADE_URL.
     */
    public static final String UPGRADE_SYS_ANDROID = "Android";

    public static final String UPGRADE_TYPE_HYT = "hyt";
    public final static String GOOGLEPLAY_INAPP_VERIFICATION_URL =
            GENERAL_PART_URL +
                    "googlePlay.php?username" +
                    "={username}&sku={sku}&payload={payload}&purchaseToken={purchaseToken}";
    public final static String ALIPAY_RECHARGE_URL = PHONEBOOK_PART_URL +
            "alipay_recharge" +
            ".php?out_trade_no={out_trade_no}&account={account}";
    /**
     * This one, like the PAYPAL, PBK_POST_PHONEBOOKS and GETAMOUNTINFO paths, has no query
     * template at all, so getUrl returns it as a bare script path.
     */
    public final static String GOOGLE_IAB_RECHARGE_URL = GENERAL_PART_URL +
            "googleiab" +
            "/verify.php";
    public final static String PAYPAL_RECHARGE_URL = GENERAL_PART_URL +
            "paypal/sample" +
            "/payments/Verify_payment.php";

    /**
     * Values named for the {clientname} slot of SERVICEINFO_URL.
     */
    public final static String SERVICEINFO_CLIENTNAME_TELRENO = "telreno";

    public final static String SERVICEINFO_CLIENTNAME_LLTONE = "lltone";

    public final static String SERVICEINFO_URL = GENERAL_PART_URL + "service_info" +
            ".php?clientname={clientname}";
    public final static String BACKCALL_URL = GENERAL_PART_URL +
            "BackCall.php?phone={phone}&password={password}&id={id}&calling={calling}" +
            "&called={called}";
    public final static String USERFEEDBACK_URL = GENERAL_PART_URL +
            "userfeedback" +
            ".php?username={username}&text={text}";

    public final static String PBK_POST_PHONEBOOKS_URL = PHONEBOOK_PART_URL +
            "post_phonebooks" +
            ".php";

    public final static String PBK_GET_ONLINE_ACCOUNT_URL = PHONEBOOK_PART_URL +
            "get_online_account" +
            ".php?account={account}&verify={verify}&contactId={contactId}&phoneId={phoneId}";

    public final static String SENDPHONEID_URL = GENERAL_PART_URL + "SendPhoneID.php?phone" +
            "={phone}" +
            "&phoneid={phoneid}";
    public final static String SELECTFUNBALANCE_URL = GENERAL_PART_URL +
            "selectFunBalance.php?username={username}";
    public final static String SELECTUSERBALANCE_URL = GENERAL_PART_URL +
            "selectUserBalance.php?phone={phone}&password={password}";
    public final static String UPDATEPASSWORD_URL = GENERAL_PART_URL +
            "updatePassWord.php?phone={phone}&oldpass={oldpass}&newpass={newpass}";
    public final static String RESETPASSWORDREQUEST_URL = GENERAL_PART_URL +
            "resetpwd.php?phone={phone}";
    public final static String RESETPASSWORD_URL = GENERAL_PART_URL +
            "resetpwd2.php?phone={phone}&vericode={vericode}&newpwd={newpwd}";
    public final static String GETSMSCODE_URL = GENERAL_PART_URL +
            "GetSMSCode" +
            ".php?phone={phone}&phoneid={phoneid}&Para={Para}&language={language}";
    /**
     * Values named for the {Para} and {language} slots of GETSMSCODE_URL.
     */
    public final static String GETSMSCODE_PARA_LANG = "Lang";
    public final static String GETSMSCODE_PARA_SMS = "SMS";
    public final static String GETSMSCODE_LANGUAGE_EN = "en";
    public final static String GETSMSCODE_LANGUAGE_ZH = "zh";
    public final static String APIRATES_URL = GENERAL_PART_URL + "api_rates.php?name={name}";
    /**
     * Currency names for the {name} slot of APIRATES_URL.
     */
    public final static String APIRATES_NAME_CNY = "CNY";
    public final static String APIRATES_NAME_USD = "USD";
    public final static String APIRATES_NAME_HKD = "HKD";
    public final static String GETAMOUNTINFO_URL = GENERAL_PART_URL + "get_amount_info.php";
    public final static String YEEPAYAPI_URL = GENERAL_PART_URL +
            "yeepay/api.php?phone={phone}&card={card}&balance={balance}&pwd" +
            "={pwd}&code={code}";
    /**
     * Values named for the {code} slot of YEEPAYAPI_URL.
     */
    public final static String YEEPAYAPI_CODE_SZX = "SZX";
    public final static String YEEPAYAPI_CODE_TELECOM = "TELECOM";
    public final static String YEEPAYAPI_CODE_UNICOM = "UNICOM";
    public final static String RECHARGECALLINGCARD_URL = GENERAL_PART_URL +
            "RechargeCallingCard.php?phone={phone}&cardnum={cardnum}&cardpass" +
            "={cardpass}&opuser={opuser}";

    public final static String PBK_DOWNLOAD_ACCOUNT_URL = PHONEBOOK_PART_URL +
            "download_account.php?account={account}&verify={verify}&phoneId={phoneId}";

    public static String getUrl(String urlFormat, String server, boolean ssl) {
        if (server == null) {
            server = "";
        }

        String prefix;
        // ssl only picks the scheme; host and path are the same either way.
        if (ssl) {
            prefix = String.format(HTTPS_BASE_URL_FORMAT, server);

        } else {
            prefix = String.format(HTTP_BASE_URL_FORMAT, server);
        }

        return prefix + urlFormat;
    }
}
