/*
 * A no-argument, no-result callback, run for its side effects.
 */
package net.soldemex.openvpn;

public interface CallbackObj {
	void run();
}
