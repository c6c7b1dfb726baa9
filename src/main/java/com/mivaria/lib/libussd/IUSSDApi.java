package com.mivaria.lib.libussd;

public interface IUSSDApi {
    /**
     * Dials a USSD session
     * @param ussdPhoneNumber
     * @param simSlot index of sim to use for the USSD session(for dual sim phones)
     * @param sessionHandler callback for USSD events
     * @return bool
     */
    boolean initiate(String ussdPhoneNumber,int simSlot,USSDManager.IUSSDSessionHandler sessionHandler);


    /**
     * Runs the accessibility guard without dialling, and puts the session into
     * its "running" state, which is what accepts replies at all.
     */
    boolean anticipate(USSDManager.IUSSDSessionHandler sessionHandler);

    /**
     * In USSDManager these return false, doing nothing, when no session is running.
     */
    boolean respond(String message);
    boolean end(String message);
    boolean fail(String message);

}
