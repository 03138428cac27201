package com.renbetor.smartcube;

/**
 * Implemented by UnityAddon; nothing reads a member of it.
 */
public interface Constants {
}
