/*
 * Runnable that can also report whether its setup is finished.
 */
package com.kochava.internal.controller;

public interface Readiness extends Runnable
{
	boolean isReady();
}
