/*
 * HTTP methods a request can use: POST, GET, PUT or DELETE.
 */
package com.vellanex.sobrr.base.enums;

public enum HttpAction {
    HTTP_POST,
    HTTP_GET,
    HTTP_PUT,
    HTTP_DELETE
}
