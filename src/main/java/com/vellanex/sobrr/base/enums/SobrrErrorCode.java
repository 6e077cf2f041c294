/*
 * Short error codes, with non-negative values 0 to 7 for resource, parameter, read/write and
 * frozen-member errors and negative values for other conditions.
 */
package com.vellanex.sobrr.base.enums;

public class SobrrErrorCode {
    public static final short ERROR_RESOURCE_NOT_EXISTS = 0;
    public static final short ERROR_RESOURCE_ALREADY_EXISTS = 1;
    public static final short ERROR_RESOURCE_EXPIRED = 2;
    public static final short ERROR_INVALID_PARAMETER = 3;
    public static final short ERROR_PARAMETER_MISSING = 4;
    public static final short ERROR_WRITE_FAIL = 5;
    public static final short ERROR_READ_FAIL = 6;
    public static final short ERROR_MEMBER_FROZEN = 7;

    /**
     * The negative codes cover a bad HTTP status, other failures and no response, kept apart from
     * the 0 to 7 range.
     */
    public static final short ERROR_HTTP_RESPONSE_CODE = -2;
    public static final short ERROR_OTHERS = -3;
    public static final short ERROR_NO_RESPONSE= -4;

    /**
     * Success is -1, not 0, because 0 is already ERROR_RESOURCE_NOT_EXISTS; compare against
     * ERROR_OK explicitly.
     */
    public static final short ERROR_OK = -1;
}
