// Stands in for Restlet's org.restlet.data.ClientInfo (small replacement, see stubs/org-restlet).
package org.restlet.data;

import java.util.ArrayList;
import java.util.List;

import org.restlet.security.User;

/** What is known of the client of a call: its address, its agent, the media types it accepts and the user it authenticated as. */
public class ClientInfo
{
	private String address;
	private String agent;
	private String accept;
	private User user;

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public void setAgent(String agent)
	{
		this.agent = agent;
	}

	/** The product name of the User-Agent header ("Name/Version ..."). */
	public String getAgentName()
	{
		if (agent == null)
			return null;
		String first = agent.trim().split("\\s+")[0];
		int idx = first.indexOf('/');
		return idx < 0 ? first : first.substring(0, idx);
	}

	/** The product version of the User-Agent header. */
	public String getAgentVersion()
	{
		if (agent == null)
			return null;
		String first = agent.trim().split("\\s+")[0];
		int idx = first.indexOf('/');
		return idx < 0 ? null : first.substring(idx + 1);
	}

	/** Sets the value of the Accept header. */
	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	/**
	 * The member of the given list the client prefers, by the q-values of its Accept header; the first of the list
	 * when it sent none. Returns the list's own instance, or null when the client accepts none of them.
	 */
	public MediaType getPreferredMediaType(List<MediaType> supported)
	{
		if (supported == null || supported.isEmpty())
			return null;
		if (accept == null || accept.trim().isEmpty())
			return supported.get(0);

		List<MediaType> ranges = new ArrayList<MediaType>();
		List<Float> qualities = new ArrayList<Float>();
		for (String part : accept.split(","))
		{
			String[] items = part.split(";");
			MediaType range = MediaType.valueOf(items[0]);
			if (range == null)
				continue;
			float q = 1.0f;
			for (int i = 1; i < items.length; i++)
			{
				String item = items[i].trim();
				if (item.startsWith("q="))
				{
					try
					{
						q = Float.parseFloat(item.substring(2));
					}
					catch (NumberFormatException e)
					{
						q = 0f;
					}
				}
			}
			ranges.add(range);
			qualities.add(q);
		}

		MediaType best = null;
		float bestQuality = 0f;
		int bestSpecificity = -1;
		for (MediaType candidate : supported)
		{
			// the most specific range that includes the candidate gives its quality
			float quality = -1f;
			int specificity = -1;
			for (int i = 0; i < ranges.size(); i++)
			{
				MediaType range = ranges.get(i);
				if (!range.includes(candidate))
					continue;
				int spec = range.getMainType().equals("*") ? 0 : (range.getSubType().equals("*") ? 1 : 2);
				if (spec > specificity)
				{
					specificity = spec;
					quality = qualities.get(i);
				}
			}
			if (quality > bestQuality || (quality == bestQuality && quality > 0 && specificity > bestSpecificity))
			{
				best = candidate;
				bestQuality = quality;
				bestSpecificity = specificity;
			}
		}
		return best;
	}

	public User getUser()
	{
		return user;
	}

	public void setUser(User user)
	{
		this.user = user;
	}
}
