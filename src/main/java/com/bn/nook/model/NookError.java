/*
 * Error reply carrying a code string and a readable message.
 */
package com.bn.nook.model;

public class NookError {
    public String code;
    public String message;
}
