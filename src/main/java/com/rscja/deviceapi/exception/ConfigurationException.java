package com.rscja.deviceapi.exception;

/**
 * Thrown when no device configuration fits the handheld.
 */
public class ConfigurationException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
