/*
 * Lazy per-name singletons under the class lock. The first request for a name creates its service,
 * and later requests return the same object. Callers receive an Object and must cast it to the
 * service type.
 */
package com.elberen.bt.service.fm;

/**
 * Hands out the FM services by name. Each service is created on first request and shared after.
 */
public final class FmServiceManager {
    private static FmReceiverService sReceiver;

    private static FmTransmitterService sTransmitter;

    /**
     * Returns null for a name that is not an FM service.
     */
    public static synchronized Object getService(String name) {
        // Names are matched exactly and case-sensitively. A null or unknown name falls through to
        // return null.
        if ("bluetooth_fm_receiver_service".equals(name)) {
            if (sReceiver == null)
                sReceiver = new FmReceiverService();
            return sReceiver;
        }
        if ("bluetooth_fm_transmitter_service".equals(name)) {
            if (sTransmitter == null)
                sTransmitter = new FmTransmitterService();
            return sTransmitter;
        }
        return null;
    }
}
