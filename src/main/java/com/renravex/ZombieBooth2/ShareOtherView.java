/*
 * Declares an empty class with no fields or methods.
 */
package com.renravex.ZombieBooth2;

public class ShareOtherView {}
