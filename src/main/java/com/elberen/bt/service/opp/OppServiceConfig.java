package com.elberen.bt.service.opp;

/**
 * Build-time configuration of the OPP service.
 */
public class OppServiceConfig {
    /* true: OppEventLoop runs the OBEX event loop itself (started and stopped with the service) */
    public static final boolean USE_STANDALONE_EVENT_LOOP = true;
}
