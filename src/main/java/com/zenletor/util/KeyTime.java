package com.zenletor.util;

/**
 * A time of day in an ActivityDesc.
 */
class KeyTime
{
	int hour;
	int minutes;
}
