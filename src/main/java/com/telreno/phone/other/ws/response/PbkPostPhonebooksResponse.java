/*
 * Typed reply adding no fields; only the inherited result is read.
 */
package com.telreno.phone.other.ws.response;

public class PbkPostPhonebooksResponse extends BaseResponse {


}
