/*
 * Carries one PDU exchange to listeners: the response, the request it answers, the version, a
 * string, an opaque handle and the transport. All of these are fixed at construction and can only
 * be read afterwards.
 */
package com.normevan.snmp;

import java.util.EventObject;

public class PDUEvent extends EventObject {
    private PDU response;
    private String community;
    private int version;
    private PDU request;
    private Object notificationHandle;
    private Transport transport;

    public PDUEvent(Object source, PDU response, int pduVersion, String transportSecurityModel, PDU request, Object notificationHandle, Transport transport) {
        super(source);
        this.response = response;
        this.version = pduVersion;
        // The argument named transportSecurityModel is the value that getCommunity returns.
        this.community = transportSecurityModel;
        this.request = request;
        this.notificationHandle = notificationHandle;
        this.transport = transport;
    }

    public PDU getResponse() {
        return response;
    }

    public int getVersion() {
        return version;
    }

    public String getCommunity() {
        return community;
    }

    public PDU getRequest() {
        return request;
    }

    public Object getNotificationHandle() {
        return notificationHandle;
    }

    public Transport getTransport() {
        return transport;
    }
}
