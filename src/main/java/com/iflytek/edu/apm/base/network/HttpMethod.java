/*
 * Lists the three request methods a request can name.
 */
package com.iflytek.edu.apm.base.network;

public enum HttpMethod {
    GET, POST, POST_RAW
}
