package com.zenletor.util;

/**
 * The days an ActivityDesc applies to: a day counts when its field is 1.
 */
class WeekDay
{
	int one;
	int two;
	int three;
	int four;
	int five;
	int six;
	int seven;
}
