/*
 * Splits a list into consecutive sublists of at most maximumSize elements, preferring a size that
 * divides the length exactly. The constructor fixes the size and the partition count. next and
 * nextPartition then return subList views in order. maximumSize must be at least 1.
 */
package com.nordedex.plugins.serverDatabase;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

class PartitionIterator<T> implements Iterator {            	
    List<T> list;
    private int partitionSize;
    private int partitionCount;
    private boolean foundDivisor;

    private int cursor = 0;
    
    PartitionIterator(List<T> list, int maximumSize) {
    	this.list = list;
    	
    	int idealSize = maximumSize;
    	// Tries sizes from maximumSize down to the square root of the length. For example, 12
    	// elements with maximum 5 tries 5 and then 4, giving three partitions of 4. With 10
    	// elements and maximum 4 no divisor is found above 3.16, so the size stays 4, giving
    	// partitions of 4, 4 and 2.
    	for(int size=idealSize; !foundDivisor && size >= Math.sqrt(list.size()); size--) {
    		foundDivisor = list.size() % size == 0;
    		if(foundDivisor) {
    			idealSize = size;
    		}
    	}
    	this.partitionSize = foundDivisor ? idealSize : maximumSize;
        partitionCount = ceilDivide(list.size(), this.partitionSize);
    }

    /**
     * @return true if the exact partition size was found that would give a whole number number of batches
     */
	public boolean hasExactDivisor() {
		return foundDivisor;
	}

    public int getPartitionSize() {
    	return partitionSize;
    }
    
    private int ceilDivide(int num, int denom) {
    	int result = num / denom;
    	if(num % denom != 0) {
    		result++;
    	}
    	return result;
    }

	public boolean hasNext() {
		return cursor < partitionCount;
	}

    public int getPartitionCount() {
    	return partitionCount;
    }
    
    public List<T> nextPartition() {
    	if(!hasNext()) {
    		throw new NoSuchElementException("No more elements");
    	}
    	
        List<T> next = list.subList(cursor*partitionSize, Math.min(list.size(), (cursor+1)*partitionSize));
        cursor++;
    	return next;
    }

    public void remove() {
		throw new UnsupportedOperationException("Not supported");
	}

	public Object next() {
		return nextPartition();
	}
}
