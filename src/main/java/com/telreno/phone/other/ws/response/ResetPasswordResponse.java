/*
 * Typed reply with no extra fields; only the result is read.
 */
package com.telreno.phone.other.ws.response;

public class ResetPasswordResponse extends BaseResponse {


}
