// Stand-in for the Facebook Graph request methods.
package com.facebook;

public enum HttpMethod { GET, POST, DELETE }
