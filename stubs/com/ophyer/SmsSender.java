/*
 * Stand-in for the handset's SMS billing SDK, which cannot be had here. It sends no message and
 * charges nothing: every send() answers unpaid (false). The class is not final, so a test may
 * hand a screen a paid sender of its own.
 */
package com.ophyer;

import javax.microedition.midlet.MIDlet;

public class SmsSender {
    public SmsSender(MIDlet midlet) {
    }

    /**
     * Asks the billing service to send one paid message; the stand-in always reports it unpaid.
     */
    public boolean send() {
        return false;
    }
}
