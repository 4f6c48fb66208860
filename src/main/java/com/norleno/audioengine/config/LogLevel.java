package com.norleno.audioengine.config;

/**
 * How much FindawayLog writes.
 */
public enum LogLevel {
	ERROR, WARNING, INFO, VERBOSE
}
