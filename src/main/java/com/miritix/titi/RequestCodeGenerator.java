// SKELETON
package com.miritix.titi;
public class RequestCodeGenerator { public static int next(){return 0;} }
