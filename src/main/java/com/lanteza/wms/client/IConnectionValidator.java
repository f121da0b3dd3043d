/*
 * Decides whether a ConnectionCounter may accept the connection in the given holder.
 */
package com.lanteza.wms.client;

public interface IConnectionValidator
{
	boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] lc);
}
