// SKELETON
package com.miritix.titi;
public class BlinkHelper { public BlinkHelper(Runnable r){} public void start(){} public void stop(){} }
