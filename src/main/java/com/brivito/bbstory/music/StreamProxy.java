package com.brivito.bbstory.music;

/**
 * A local proxy that streams can go through. The player engine only hands it around; none is
 * created yet, so every engine plays without one.
 */
public class StreamProxy {
}
