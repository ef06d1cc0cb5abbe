package com.telreno.phone.other.ws.response;

public class SendPhoneIdResponse extends BaseResponse {
}
