/*
 * Event carrier: the reporting client, an event code, and an optional value such as the
 * authenticated name.
 */
package itx.r2brelay.proxy;

public class RelayClientMessage
{

	public RtobRelayClient client;
	public String messageCode;
	public Object value;

	public RelayClientMessage()
	{

	}

}
