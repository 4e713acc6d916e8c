package com.zebra.commoniolib;

/**
 * Common type of the library's I/O listeners; usbiomgr implements it. The callbacks themselves
 * are declared by {@link SerialInputOutputManager.Listener}.
 */
public interface cmniolistner {
}
