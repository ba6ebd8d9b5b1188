package com.nordedex.iseek.license;

/**
 * The vendor details this program hands to the FlexNet client when it opens a license source or
 * asks a license server.
 */
final class GeneiousInfo {
}
