package com.nordedex.geneious.publicapi.utilities;

public class IntList {
}
