/*
 * Plain holder of an account's email, first and last name, hash and id.
 */
package com.bn.nook.model;

public class Account {
    public String email;
    public String firstName;               
    public String hash;
    public String id;
    public String lastName;
}
