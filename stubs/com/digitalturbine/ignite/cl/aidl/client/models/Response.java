// Stand-in for the DT Ignite service SDK (com.digitalturbine.ignite, which no registry serves): the base of a request's answer.
package com.digitalturbine.ignite.cl.aidl.client.models;

public class Response {
}
