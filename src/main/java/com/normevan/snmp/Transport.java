package com.normevan.snmp;

/**
 * Sends encoded messages to addresses and passes received messages to registered listeners.
 */
interface Transport
{
    /**
     * Binds the Transport to a specific local interface.
     * This is how one defines a port to listen on.
     *
     * @param address defines the interface to bind to
     * @return true if the bind was successful, false otherwise
     */
    public boolean bind(Address address);

    public void send(Message message, Address address);

    public void startListening(MessageListener listener);

    public void stopListening(MessageListener listener);

    public void close();
}
