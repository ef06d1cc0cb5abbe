/*
 * Typed reply adding no fields beyond the inherited result element.
 */
package com.telreno.phone.other.ws.response;

public class UserFeedbackResponse extends BaseResponse {


}
