/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.melraro.base.net.service;

public class HttpClientTest {}
