/*
 * Empty interface: declares no methods or constants for implementers.
 */
package com.nordedex.core.documents;

public interface Data
{
}
