package com.elberen.bt.service.map;

/**
 * Constants shared by the MAP server classes.
 */
public interface MAPConstants {
}
