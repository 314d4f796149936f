package com.elberen.bt.service.opp;

/**
 * Constants shared by the OPP service classes.
 */
public interface OppConstants {
}
