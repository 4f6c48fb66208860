package com.norleno.audioengine.model;

/**
 * Reply to a sent event; no fields are read.
 */
public class SyncEventResult {
}
