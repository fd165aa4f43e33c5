// Stand-in for the DT Ignite service SDK (com.digitalturbine.ignite, which no registry serves): the answer of one kind of request.
package com.digitalturbine.ignite.cl.aidl.client.models;

public class TaskInfoResponse extends Response {
}
