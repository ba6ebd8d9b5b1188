/*
 * Declares an empty package-private class with no members or behaviour.
 */
package com.nordedex.plugins.operationsTable;

class OperationsTableFormat$b
{
}
