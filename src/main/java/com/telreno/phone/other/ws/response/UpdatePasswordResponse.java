/*
 * Typed reply with no payload; only the inherited result is read.
 */
package com.telreno.phone.other.ws.response;

public class UpdatePasswordResponse extends BaseResponse {

}
