/*
 * Typed reply with no payload; it exposes only the inherited result.
 */
package com.telreno.phone.other.ws.response;

public class UserVerifyResponse extends BaseResponse {

}
