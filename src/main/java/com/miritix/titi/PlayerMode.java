// SKELETON
package com.miritix.titi;
public enum PlayerMode { STREAM }
