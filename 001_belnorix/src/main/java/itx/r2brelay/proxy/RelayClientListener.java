/*
 * Callback a relay client uses to report its AUTH and DISCONNECT events.
 */
package itx.r2brelay.proxy;

public interface RelayClientListener
{
	public void message(RelayClientMessage m);
}
