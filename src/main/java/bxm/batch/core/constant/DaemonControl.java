/*
 * Defines three control commands for a daemon: start, stop and restart.
 */
package bxm.batch.core.constant;

public enum DaemonControl {

	START,STOP,RESTART
}
