// SKELETON
package com.miritix.titi;
public class TimeFormatter { public static String format(int ms){return null;} }
