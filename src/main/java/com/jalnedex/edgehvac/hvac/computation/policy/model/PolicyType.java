/*
 * Declaration order is the order in which ControlCycle runs policy types each period.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.model;

public enum PolicyType {
    HMI,
    FRESHAIRCO,
    FRESHAIRHE
}
