// Stand-in for the DT Ignite service SDK (com.digitalturbine.ignite, which no registry serves): a request's options.
package com.digitalturbine.ignite.cl.aidl.client.common;

public class RequestConfig {
}
