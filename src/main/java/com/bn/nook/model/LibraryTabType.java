/*
 * Names the two library tabs, CLOUD and DEVICE.
 */
package com.bn.nook.model;

public enum LibraryTabType {
    CLOUD, DEVICE;
}
