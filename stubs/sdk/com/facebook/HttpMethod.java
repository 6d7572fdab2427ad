// Stand-in for the Facebook sign-in service (com.facebook.*): the method of a Graph request.
package com.facebook;

/**
 * The SDK's enum also has DELETE.
 */
public enum HttpMethod {
    GET,
    POST
}
