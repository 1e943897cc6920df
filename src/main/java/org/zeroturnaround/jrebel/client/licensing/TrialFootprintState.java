/*
 * Whether an earlier trial has left its trace on this machine.
 */
package org.zeroturnaround.jrebel.client.licensing;

public enum TrialFootprintState {
  NO_TRACE, TRIAL_USED, UNKNOWN
}
