package com.nordedex.utilities;
