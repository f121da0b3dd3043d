package com.lanteza.wms.client;

/**
 * Common base of the connection and licence counters (ConnectionCounter, ConnectionCounterSimple, LicenseCounter):
 * each counts accepted, rejected and current connections and tells its listeners.
 */
public abstract class ConnectionCounterBase
{
}
