/*
 * Forwards externalPort over TCP to internalIP:internalPort through a UPnP gateway and returns the
 * gateway's public IP, or "" when no gateway is found.
 */
package dhq.common.util;

public class UPnPUtil
{  
    public static String MapWebserverForwardPort(String internalIP, int internalPort, int externalPort, String desc)
	{
		UPnP upnp = new UPnP(Protocol.TCP, internalIP, internalPort, externalPort, desc);
		String ip = "";
		
		if (!upnp.DiscoverService())
		{
			ip = "";
		}
		else
		{
			ip = upnp.GetPublicIP();
			upnp.DeletePortMapping();
			upnp.AddPortMapping();
		}
		
		return ip; 
	}    
}
