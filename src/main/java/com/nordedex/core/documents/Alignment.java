/*
 * Empty interface: it declares no methods and carries no state.
 */
package com.nordedex.core.documents;

public interface Alignment
{

}
